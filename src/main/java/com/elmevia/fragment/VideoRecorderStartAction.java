/*
 * Stores a recording callback and the video and sound paths at construction, so opening the result
 * screen can be deferred; run reaches the fragment through the callback's outer field and passes
 * both paths unchanged.
 */
package com.elmevia.fragment;

import io.reactivex.functions.Action;

/**
 * Deferred action that hands the video and sound paths to VideoRecorderFragment.startResultActivity.
 */
final class VideoRecorderStartAction implements Action {
    private final VideoRecorderFragment.RecordingCallback callback;
    private final String videoPath;
    private final String soundPath;

    VideoRecorderStartAction(VideoRecorderFragment.RecordingCallback callback, String videoPath,
                             String soundPath) {
        this.callback = callback;
        this.videoPath = videoPath;
        this.soundPath = soundPath;
    }

    @Override
    public final void run() {
        callback.outer.startResultActivity(videoPath, soundPath);
    }
}
