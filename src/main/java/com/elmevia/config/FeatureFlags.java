package com.elmevia.config;

import com.elmevia.baselib.prefs.AnalyticsHelper;

/**
 * Feature switches by section and key, read from the local configuration; unset ones keep the
 * caller's default.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean getBoolean(String section, String key, boolean defaultValue) {
        // The stored key joins section and key with a dot: section "a" and key "b" read "a.b".
        return AnalyticsHelper.getBoolean(section + "." + key, defaultValue);
    }
}
