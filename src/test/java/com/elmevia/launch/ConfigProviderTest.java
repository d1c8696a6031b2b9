package com.elmevia.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;


import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.provider.TTConfigProvider;
import com.elmevia.config.CloudConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

  private static ContentResolver resolver() {
    // Registers the provider under this authority before the resolver is used.
    Robolectric.setupContentProvider(TTConfigProvider.class, "com.elmevia.tiptab.config");
    return RuntimeEnvironment.getApplication().getContentResolver();
  }

  private static void insert(ContentResolver resolver, String key, String value) {
    ContentValues values = new ContentValues();
    values.put("config_key", key);
    values.put("config_value", value);
    // Each row pairs a key with its value under the fixed column names "config_key" and
    // "config_value".
    resolver.insert(TTConfigProvider.CONTENT_URI, values);
  }

  @Test
  public void insertThenQueryAndGetTypeReturnTheValue() {
    ContentResolver resolver = resolver();
    insert(resolver, "cloud_video_url", "https://file-storage.example/v.mp4");
    insert(resolver, "result_save_path", "videos/v.mp4");

    try (Cursor one = resolver.query(TTConfigProvider.CONTENT_URI,
        new String[] {"cloud_video_url"}, null, null, null)) {
      assertTrue(one.moveToFirst());
      assertEquals("https://file-storage.example/v.mp4", one.getString(0));
    }
    try (Cursor two = resolver.query(TTConfigProvider.CONTENT_URI,
        new String[] {"result_save_path", "missing"}, null, null, null)) {
      // Still one row; a key that was never set gives a null column.
      assertEquals(1, two.getCount());
      assertTrue(two.moveToFirst());
      assertEquals("videos/v.mp4", two.getString(0));
      assertNull(two.getString(1));
    }
    // getType answers with the value stored for the key in the last path segment.
    assertEquals("videos/v.mp4",
        resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "result_save_path")));
    // The app reads the same preferences.
    assertEquals("https://file-storage.example/v.mp4", CloudConfig.getVideoUrl());
  }

  @Test
  public void getTypeServesTheAppsTypedValuesAsText() {
    ContentResolver resolver = resolver();
    // Values stored as int and boolean come back from getType as text: 1 as "1", false as "false".
    AnalyticsHelper.putInt("result_page_guide", 1);
    AnalyticsHelper.putBoolean("is_first_launch", false);
    assertEquals("1", resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "result_page_guide")));
    assertEquals("false", resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "is_first_launch")));
    // A key that was never set gives null.
    assertNull(resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "never_set")));
  }

  @Test
  public void aNullDefaultPreferenceIsNotedAndTheOthersAreMigrated() throws Exception {
    // The default preferences file as a device may hold it, with one entry that has no value.
    Application app = RuntimeEnvironment.getApplication();
    // The file sits where the default preferences are read from, under the default preferences
    // name.
    File file = new File(app.getDataDir(),
        "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(app) + ".xml");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "<map><null name=\"lost\" /><string name=\"kept\">v</string></map>"
        .getBytes(StandardCharsets.UTF_8));

    // The provider is set up only after the file is written, so it reads this content.
    ContentResolver resolver = resolver();
    assertEquals("v", resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "kept")));
    // The name of the entry without a value is recorded under "debug_null_value".
    assertEquals("lost", resolver.getType(Uri.withAppendedPath(TTConfigProvider.CONTENT_URI, "debug_null_value")));
  }
}
