package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics' crash reporting, which no registry serves: it writes what the app
 * reports to the device log.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    public static void logException(Throwable throwable) {
        // Logcat only here; Crashlytics records it as a non-fatal report.
        Log.w(TAG, throwable);
    }
}
