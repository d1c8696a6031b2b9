package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory; MediaPlayer does the streaming.
 */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    /**
     * This stub ignores the user agent; ExoPlayer sends it with each http request.
     */
    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
