package com.elmevia.videoedit;

/**
 * Renderer events. Every method is called on the GL thread.
 */
public interface RecordingCallback {

    /**
     * Check if device supported or not.
     *
     * @param supported true if device supported, otherwise false
     */
    void onSupportChecked(boolean supported);

    /**
     * The surface is ready for media recording.
     */
    void onReady();

    /**
     * GL surface size has been changed.
     */
    void onSurfaceSizeChanged();

    /**
     * Per-frame callback while recording.
     *
     * @param rotationMatrix rotation matrix for the recorded frame
     * @param textureId      texture ID of the frame to record
     */
    void onFrameRendered(float[] rotationMatrix, int textureId);
}
