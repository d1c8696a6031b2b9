/*
 * Tracks recording time on the main thread and turns the time left into the percent a bound
 * CameraCircleProgressBarView shows. start and stop pause and resume the clock by keeping the
 * elapsed time across stops. While it runs, a frame redraws the ring every 50 ms until no time is
 * left.
 */
package com.elmevia.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Times the recording against its maximum duration and drains the bound progress ring from full
 * to empty over it, on the main thread.
 */
public class CameraProgressController {
    private static final long FRAME_MILLIS = 50L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraCircleProgressBarView view;
    private long maxDuration;
    private long elapsed;
    private long startTime;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            updateView();
            if (getRemainingTime() > 0) {
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public void bindView(CameraCircleProgressBarView view) {
        this.view = view;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void resetProgress() {
        elapsed = 0;
        startTime = SystemClock.uptimeMillis();
        updateView();
    }

    public void start() {
        if (!running) {
            running = true;
            // Backdates the start by the time already spent, so a resumed clock continues instead
            // of restarting.
            startTime = SystemClock.uptimeMillis() - elapsed;
            handler.post(frame);
        }
    }

    public void stop() {
        if (running) {
            elapsed = SystemClock.uptimeMillis() - startTime;
            running = false;
            handler.removeCallbacks(frame);
        }
    }

    public void release() {
        stop();
        view = null;
    }

    /** Milliseconds left of the maximum duration; negative once it is overrun. */
    public long getRemainingTime() {
        // While running the time spent is live; once stopped it is the value frozen by stop.
        long spent = running ? SystemClock.uptimeMillis() - startTime : elapsed;
        return maxDuration - spent;
    }

    private void updateView() {
        if (view != null) {
            long remaining = Math.max(0L, getRemainingTime());
            // Percent of time left, rounded down: 2500 ms left of 10000 gives 25; a maximum of
            // zero or less shows an empty ring.
            view.setDrawCircle(maxDuration > 0 ? (int) (remaining * 100 / maxDuration) : 0);
        }
    }
}
