package com.elmevia.baselib.prefs;

import android.text.TextUtils;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.provider.ConfigCursorFactory;

import java.util.UUID;

/**
 * The app's stored values: the "global_preference" preferences that TTConfigProvider serves, kept
 * as strings through ConfigCursorFactory so the provider reads every one of them.
 */
public final class AnalyticsHelper {
    /**
     * Built eagerly. load, init and getInstance all return this one object, and every accessor is
     * static, so the instance holds no state.
     */
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    private AnalyticsHelper() {
    }

    public static AnalyticsHelper load() {
        return INSTANCE;
    }

    public static AnalyticsHelper init() {
        return load();
    }

    public static AnalyticsHelper getInstance() {
        return load();
    }

    private static ConfigCursorFactory store() {
        return ConfigCursorFactory.getInstance(AppContext.getContext());
    }

    /**
     * Only a missing key, read back as null, gives the default. A stored empty string is returned
     * as it is.
     */
    public static String getString(String key, String defaultValue) {
        String value = store().getValue(key);
        return value == null ? defaultValue : value;
    }

    public static void putString(String key, String value) {
        store().putValue(key, value);
    }

    /**
     * A stored value that is not a decimal int, such as "abc" or "3.5", gives the default instead
     * of throwing.
     */
    public static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Only "true", in any case, reads as true. Other stored text, such as "1" or "yes", reads as
     * false, not as the default.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /** The blurred frame of the main video, shown behind the home page. */
    public static String getBlurImage() {
        return getString("main_page_blur_image", "");
    }

    /**
     * Reads the same key as getBlurImage. setBlurPath writes "result_page_preload_image", a
     * different key, so it does not change this value.
     */
    public static String getPreviewImagePath() {
        return getBlurImage();
    }

    /** The blurred thumbnail of the last recording, which the result page shows first. */
    public static void setBlurPath(String path) {
        putString("result_page_preload_image", path);
    }

    /** The cloud video now in place. */
    public static String getLastVideoUrl() {
        // Reads "video_url", the key setVideoUrl writes. setLastVideoUrl writes the separate
        // "last_video_url".
        return getString("video_url", "");
    }

    public static void setVideoUrl(String url) {
        putString("video_url", url);
    }

    public static void setLastVideoUrl(String url) {
        putString("last_video_url", url);
    }

    /** The cloud video downloaded to the tmp file, moved in place on the next launch. */
    public static void setTmpVideoUrl(String url) {
        putString("tmp_video_url", url);
    }

    /** Where the recorder was opened from: 1 the create button, 2 the video picker. */
    public static int getVideoSource() {
        return getInt("video_source", 0);
    }

    public static int getSource() {
        return getVideoSource();
    }

    public static void setVideoSource(int source) {
        putInt("video_source", source);
    }

    public static void setRecordFrom(int source) {
        setVideoSource(source);
    }

    public static boolean hasNewExamples() {
        return getBoolean("has_new_examples", false);
    }

    public static void setHasNewExamples(boolean hasNew) {
        putBoolean("has_new_examples", hasNew);
    }

    public static void setStep(int step) {
        putInt("user_step", step);
    }

    /** A random id made on first use and kept, which the analytics records carry. */
    public static String getUserId() {
        // A stored empty string counts as unset, so a new id is made and written over it.
        String id = getString("user_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            putString("user_id", id);
        }
        return id;
    }
}
