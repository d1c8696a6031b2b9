package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's FileDataSourceFactory; MediaPlayer does the reading.
 */
public final class FileDataSourceFactory implements DataSource.Factory {
}
