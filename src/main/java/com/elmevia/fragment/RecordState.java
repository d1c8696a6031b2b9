package com.elmevia.fragment;

/**
 * The recorder screen's states, for the preview controls and for the player.
 */
final class RecordState {
    /**
     * NONE is 0, the value of an int field that was never set.
     */
    static final int NONE = 0;
    static final int IDLE = 1;
    static final int COUNTDOWN = 2;
    static final int RECORDING = 3;
    static final int PROCESSING = 4;

    private RecordState() {
    }
}
