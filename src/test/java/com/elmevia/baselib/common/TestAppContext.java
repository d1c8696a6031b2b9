package com.elmevia.baselib.common;

import com.elmevia.baselib.provider.ConfigCursorFactory;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (robolectric.properties names it). Each test gets a new
 * application in the same class loader, so the preferences singleton that a device process makes
 * once is dropped here, or it would keep the previous test's preferences.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        try {
            Field instance = ConfigCursorFactory.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the receiver is null. A rename of the field makes every test
            // fail here with IllegalStateException.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
