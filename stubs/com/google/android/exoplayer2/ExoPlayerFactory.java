package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (ExoPlayer is not served by any registry): builds the
 * stand-in SimpleExoPlayer, which hands playback on to android.media.MediaPlayer.
 */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // This stub ignores the track selector and load control; ExoPlayer's player uses both.
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
