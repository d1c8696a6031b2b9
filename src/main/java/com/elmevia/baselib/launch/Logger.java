/*
 * Thin wrappers over android.util.Log that tag each line with one fixed tag, one method per level
 * from verbose to error.
 */
package com.elmevia.baselib.launch;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public final class Logger {
    private static final String TAG = "TipTap";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
