/*
 * Drives a three-second countdown on the main thread and reports each stage to a
 * RecordTimeListener; holding stays true from start until finish or cancel.
 */
package com.elmevia.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the countdown before recording on the main thread: start, one tick each second, then
 * finish; a cancel stops it. It is holding while the countdown runs.
 */
public class PressGestureHelper {
    static final long COUNTDOWN_MILLIS = 3000L;
    private static final long TICK_MILLIS = 1000L;

    private final RecordTimeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean holding;
    private long left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With 3000 ms and 1000 ms ticks, tick(2000) comes after 1 s, tick(1000) after 2 s,
            // and finish after 3 s when left reaches 0, so there are two ticks.
            left -= TICK_MILLIS;
            if (left <= 0) {
                holding = false;
                listener.onCountdownFinish();
            } else {
                listener.onCountdownTick(left);
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public PressGestureHelper(Context context, RecordTimeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // A second start during a countdown is ignored, so the countdown does not restart.
        if (holding) {
            return;
        }
        holding = true;
        left = COUNTDOWN_MILLIS;
        listener.onCountdownStart(COUNTDOWN_MILLIS);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void cancel() {
        // Only a running countdown is cancelled and reported; removing the pending tick means no
        // later tick or finish follows.
        if (holding) {
            holding = false;
            handler.removeCallbacks(tick);
            listener.onCountdownCancel();
        }
    }

    public boolean isHolding() {
        return holding;
    }
}
