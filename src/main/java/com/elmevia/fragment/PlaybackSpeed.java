/*
 * Three speeds, each pairing a fixed index, 0 to 2, with a rate taken from VideoRecorderFragment's
 * ratio constants; the values are set once and only read.
 */
package com.elmevia.fragment;

public enum PlaybackSpeed {
    PLAYBACK_SPEED_NORMAL(0, VideoRecorderFragment.DEFAULT_RATIO),
    PLAYBACK_SPEED_SLOW(1, VideoRecorderFragment.HALF_RATIO),
    PLAYBACK_SPEED_EPIC(2, VideoRecorderFragment.LOW_RATIO);

    private int mIndex;
    private float mRate;

    PlaybackSpeed(int index, float rate) {
        mIndex = index;
        mRate = rate;
    }

    public final int getIndex() {
        return mIndex;
    }

    public final float getRate() {
        return mRate;
    }
}
