package com.elmevia.fragment;

import com.crashlytics.android.Crashlytics;
import com.elmevia.baselib.launch.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

final class MediaRecorderStartAction implements Action {
    private final VideoRecorderFragment fragment;

    MediaRecorderStartAction(VideoRecorderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Resetting before prepare allows the recorder to be reused. Failures are logged and
        // reported, not thrown, and the screen goes back to idle as nothing records.
        if (fragment.mediaRecorder != null) {
            fragment.mediaRecorder.reset();
        }

        try {
            fragment.prepareMediaRecorder();
            // The video starts playing from its start before the recorder starts.
            fragment.player.setPlayWhenReady(true);
            fragment.mediaRecorder.start();
        } catch (Exception e) {
            Logger.error("media recorder start failed!!!!!");
            Crashlytics.logException(e);
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                fragment.stopRecording(false);
                fragment.applyPlayerState(RecordState.IDLE);
                fragment.applyPreviewState(RecordState.IDLE);
            });
        }
    }
}
