/*
 * Compares the running device's API level against a given version.
 */
package com.elmevia.baselib.launch;

import android.os.Build;

public final class SdkVersion {
    private SdkVersion() {
    }

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
