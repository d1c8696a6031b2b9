package com.elmevia.videoedit.player;

/**
 * Playback events of a VideoPlayer, called on its decoding thread.
 */
public interface PlayerListener {

    /** Decoding has started; frames follow. */
    void onPlaybackStarted();

    /** Decoding has ended: the clip ran out (when not looping), stop() was called or it failed. */
    void onPlaybackStopped();
}
