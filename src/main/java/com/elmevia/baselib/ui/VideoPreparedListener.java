package com.elmevia.baselib.ui;

import android.media.MediaPlayer;

/**
 * Forwards the player's prepared event to the view's package-private onPrepared().
 */
final class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
    private final TextureVideoView videoView;

    /**
     * Constructor.
     *
     * @param videoView The TextureView that will show the video.
     */
    VideoPreparedListener(TextureVideoView videoView)
    {
        this.videoView = videoView;
    }

    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        videoView.onPrepared();
    }
}
