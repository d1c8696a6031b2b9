package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (files, assets, http); MediaPlayer does the reading.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    /**
     * This stub ignores both arguments; ExoPlayer uses the user agent for http requests.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
