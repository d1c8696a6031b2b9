package com.elmevia.fragment;

import io.reactivex.functions.Action;

/**
 * Deferred action that hands the video and sound paths to VideoRecorderFragment.startResultActivity.
 */
final class VideoRecorderStartAction implements Action {
    private final VideoRecorderFragment.RecordingCallback listener;
    private final String filePath;
    private final String outputPath;

    VideoRecorderStartAction(VideoRecorderFragment.RecordingCallback listener, String filePath,
                             String outputPath) {
        this.listener = listener;
        this.filePath = filePath;
        this.outputPath = outputPath;
    }

    @Override
    public final void run() {
        listener.outer.startResultActivity(filePath, outputPath);
    }
}
