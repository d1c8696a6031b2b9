/*
 * Callbacks for the re-encoding pass: start, progress in microseconds, result path, and a support
 * flag.
 */
package com.elmevia.fragment;

public interface OnRecordingListener {

    void onStart();

    void onProgress(final long timestampUs, final long durationUs);

    void onResultReady(final String filePath);

    void onRecordingChanged(boolean isRecording);

}
