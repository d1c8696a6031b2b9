package com.elmevia.videoedit.player;

/**
 * Paces a VideoPlayer: called on its decoding thread around the release of each frame.
 */
public interface SpeedController {

    /**
     * Called before the frame at the given presentation time (microseconds from the start of
     * the clip, 0 for the first frame of each pass) goes to the surface.
     */
    void beforeFrame(long timeMicros);

    /** Called after the frame has gone to the surface. */
    void afterFrame();
}
