package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultRenderersFactory: carries the context the stand-in player
 * opens its MediaPlayer with (MediaPlayer renders itself).
 */
public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
