package com.elmevia.videoedit.player;

/**
 * Plays frames at their own pace: each frame waits until its presentation time, measured from
 * the moment the first frame of the pass was shown.
 */
public class BaseSpeedController implements SpeedController {

    private long startNanos = -1;

    @Override
    public void beforeFrame(long timeMicros) {
        long now = System.nanoTime();
        if (timeMicros == 0 || startNanos < 0) {
            // First frame of a pass: it sets the clock and shows at once.
            startNanos = now - timeMicros * 1000L;
            return;
        }
        // A frame at 40000 µs, with the clock set 30 ms ago, waits 10 ms. A late frame shows at
        // once and is never dropped.
        long waitNanos = startNanos + timeMicros * 1000L - now;
        if (waitNanos > 0) {
            try {
                // Splits the wait into milliseconds and a nanosecond remainder of 0..999999, the
                // range sleep accepts.
                Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the decoding thread. This frame then shows
                // without waiting.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void afterFrame() {
    }
}
