package com.elmevia.config;

import com.elmevia.baselib.prefs.AnalyticsHelper;

/**
 * The cloud video settings. Its values come from the local configuration (the global preferences,
 * which TTConfigProvider also writes); none set means the sample video.
 */
public final class CloudConfig {
    private CloudConfig() {
    }

    /** The video's path on the file storage server, which BackgroundService downloads. */
    public static String getVideoId() {
        return AnalyticsHelper.getString("cloud_video_id", "");
    }

    public static String getVideoUrl() {
        return AnalyticsHelper.getString("cloud_video_url", "");
    }
}
