/*
 * Paces playback frames through BaseSpeedController and starts the fragment's soundtrack when the
 * frame at time 0 is about to be shown, so the audio begins with the video.
 */
package com.elmevia.fragment;

import com.elmevia.videoedit.player.BaseSpeedController;

public final class PlaybackSpeedController extends BaseSpeedController {
    final VideoSingleEditFragment fragment;

    public PlaybackSpeedController(VideoSingleEditFragment videoSingleEditFragment) {
        this.fragment = videoSingleEditFragment;
    }

    @Override
    public final void afterFrame() {
        super.afterFrame();
    }

    @Override
    public final void beforeFrame(long timeMicros) {
        // A null audio player, as when no sound path was given, leaves playback silent.
        if (timeMicros == 0 && fragment.audioPlayer != null) {
            fragment.audioPlayer.start();
        }
        super.beforeFrame(timeMicros);
    }
}
