package com.elmevia.http;

import b.an;
import b.ao;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.config.FeatureFlags;

import java.io.File;

public final class HttpClientManager extends BaseHttp {
    private an client;

    /**
     * The client is built once, on the first use of HttpClientHolder.
     */
    public static HttpClientManager getInstance() {
        return HttpClientHolder.instance;
    }

    public final an getClient() {
        return client;
    }

    HttpClientManager() {
        ao builder = new ao();
        // Caching is on unless the "okhttp_use_cache" flag under "common" turns it off. The size
        // limit is 5 * 1024 * 1024 = 5,242,880 bytes.
        boolean useCache = FeatureFlags.getBoolean("common", "okhttp_use_cache", true);
        if (useCache) {
            File file = new File(AppContext.getContext().getCacheDir() + "/tiptap_http_cache", "tiptap");
            builder.a(new b.c_2(file, 5 * 1024 * 1024L));
        }
        client = builder.a();
    }
}
