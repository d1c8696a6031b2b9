/*
 * Playback and recording states; the renderer only treats VIDEO_STATE_RECORDING specially.
 */
package com.elmevia.videoedit;

public enum VideoState {
    VIDEO_STATE_UNKNOWN,
    VIDEO_STATE_INITIALIZED,
    VIDEO_STATE_PLAYING,
    VIDEO_STATE_RECORD_PENDING,
    VIDEO_STATE_RECORDING
}
