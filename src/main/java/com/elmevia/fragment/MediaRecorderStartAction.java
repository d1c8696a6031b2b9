package com.elmevia.fragment;

import com.crashlytics.android.Crashlytics;
import com.elmevia.baselib.launch.Logger;

import io.a.d.a_2;

final class MediaRecorderStartAction implements a_2 {
    private final VideoRecorderFragment$2 fragment;

    MediaRecorderStartAction(VideoRecorderFragment$2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a() {
        // Resetting before prepare allows the recorder to be reused. Failures are logged and
        // reported, not thrown.
        if (fragment.this$0.mediaRecorder != null) {
            fragment.this$0.mediaRecorder.reset();
        }

        try {
            fragment.this$0.prepareMediaRecorder();
            // The player is told that recording has begun before the recorder starts.
            fragment.this$0.player.onRecordingChanged(true);
            fragment.this$0.mediaRecorder.start();
        } catch (Exception e) {
            Logger.error("media recorder start failed!!!!!");
            Crashlytics.logException(e);
        }
    }
}
