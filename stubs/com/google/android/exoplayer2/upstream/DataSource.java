package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DataSource: only its Factory type, which the stand-in's factories
 * implement; MediaPlayer opens files and http URIs itself.
 */
public interface DataSource {
    interface Factory {
    }
}
