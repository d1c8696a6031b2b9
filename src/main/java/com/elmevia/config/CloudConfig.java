package com.elmevia.config;

import com.elmevia.baselib.prefs.AnalyticsHelper;

/**
 * The cloud video settings. Its values come from the local configuration (the global preferences,
 * which TTConfigProvider also writes); none set means the sample video.
 */
public final class CloudConfig {
    private CloudConfig() {
    }

    /** The cloud video's URL, which BackgroundService downloads. */
    public static String getVideoUrl() {
        // An empty string, not null, means no cloud video is set.
        return AnalyticsHelper.getString("cloud_video_url", "");
    }
}
