/*
 * Callbacks for camera open, release, chosen preview size and error codes.
 */
package com.elmevia.camera;

public interface CameraStateListener {
    void onOpened(boolean hasCameraFeature);
    void onError(int error);
    void onReleased();
    void onPreviewSize(int previewWidth, int previewHeight);
}
