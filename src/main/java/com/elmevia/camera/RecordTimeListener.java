package com.elmevia.camera;

/**
 * The countdown before recording, as PressGestureHelper reports it; times are the milliseconds
 * left.
 */
public interface RecordTimeListener {
    /**
     * Called with the full 3000 ms before the first tick.
     */
    void onCountdownStart(long time);

    void onCountdownTick(long time);

    void onCountdownFinish();

    void onCountdownCancel();
}
