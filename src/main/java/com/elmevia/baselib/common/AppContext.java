package com.elmevia.baselib.common;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps itself so that code without a Context of its own can reach the app's.
 */
public class AppContext extends Application {
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Null until onCreate has run. Content providers are created before it, so they would see null
     * here.
     */
    public static Context getContext() {
        return instance;
    }
}
