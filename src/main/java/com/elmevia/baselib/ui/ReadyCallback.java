package com.elmevia.baselib.ui;

/**
 * The observer interface for the {@link TextureVideoView TextureVideoView}
 */
public interface ReadyCallback
{
    /**
     * Video is ready to display.
     */
    void onReady();
}
