package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's DefaultLoadControl: MediaPlayer buffers on its own, so it holds nothing.
 */
public class DefaultLoadControl {
}
