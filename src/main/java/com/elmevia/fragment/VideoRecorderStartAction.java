package com.elmevia.fragment;

import io.a.d.a_2;

/**
 * Deferred action that hands the input and output paths to VideoRecorderFragment.access$2400.
 */
final class VideoRecorderStartAction implements a_2 {
    private final VideoRecorderFragment$1 listener;
    private final String filePath;
    private final String outputPath;

    VideoRecorderStartAction(VideoRecorderFragment$1 listener, String filePath,
                             String outputPath) {
        this.listener = listener;
        this.filePath = filePath;
        this.outputPath = outputPath;
    }

    @Override
    public final void a() {
        VideoRecorderFragment.access$2400(listener.this$0, filePath, outputPath);
    }
}
