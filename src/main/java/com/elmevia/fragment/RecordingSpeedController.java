package com.elmevia.fragment;

import com.elmevia.videoedit.VideoState;
import com.elmevia.videoedit.player.SpeedController;

public final class RecordingSpeedController implements SpeedController {

    final VideoSingleEditFragment fragment;
    private RecordingCallbackHandler callback;

    public RecordingSpeedController(VideoSingleEditFragment fragment, RecordingCallbackHandler callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public final void afterFrame() {
    }

    /**
     * Blocks the decoder until the renderer is ready and the previous timestamp has been consumed,
     * so at most one frame is pending. The frame at time 0 skips the wait; the view leaving the
     * recording state, as a paused screen does, or an interrupt ends it, the interrupt status kept.
     */
    @Override
    public final void beforeFrame(long timeMicros) {
        // NOTE: We check if we are not at the beginning of the video.
        if (timeMicros != 0 && fragment.surfaceView != null) {
            while ((!fragment.surfaceView.isFirstRenderDone() || fragment.recordingCallback.peekTimestamp() != -1)
                    && fragment.surfaceView.getState() == VideoState.VIDEO_STATE_RECORDING) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        callback.enqueueTimestamp(fragment.startTimeUs + timeMicros);
    }
}
