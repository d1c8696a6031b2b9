/*
 * Builds one OkHttpClient when the instance is created, adding a 5 MiB (5,242,880-byte) disk cache
 * in a folder under the app cache directory unless the common okhttp_use_cache flag is false, with
 * true as its default. getInstance always returns the single instance held by HttpClientHolder.
 */
package com.elmevia.http;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.config.FeatureFlags;

import java.io.File;

public final class HttpClientManager extends BaseHttp {
    private OkHttpClient client;

    public static HttpClientManager getInstance() {
        return HttpClientHolder.instance;
    }

    public final OkHttpClient getClient() {
        return client;
    }

    HttpClientManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        boolean useCache = FeatureFlags.getBoolean("common", "okhttp_use_cache", true);
        if (useCache) {
            File file = new File(AppContext.getContext().getCacheDir() + "/tiptap_http_cache", "tiptap");
            builder.cache(new Cache(file, 5 * 1024 * 1024L));
        }
        client = builder.build();
    }
}
