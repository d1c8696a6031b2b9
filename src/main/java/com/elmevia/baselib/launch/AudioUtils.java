/*
 * Reads and clears the mute state of the music stream, choosing the AudioManager call by SDK
 * level.
 */
package com.elmevia.baselib.launch;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * The music stream's mute state.
 */
public final class AudioUtils {
    private AudioUtils() {
    }

    public static boolean isStreamMuted(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // From M, isStreamMute reports the mute flag itself. Before M, a zero volume counts as
        // muted.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return am.isStreamMute(AudioManager.STREAM_MUSIC);
        }
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public static void unmuteStream(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // From M, the unmute goes through adjustStreamVolume with no flags, so no volume panel
            // shows. Older releases use setStreamMute.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }
}
