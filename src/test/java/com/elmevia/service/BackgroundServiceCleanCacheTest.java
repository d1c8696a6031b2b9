/*
 * Checks that cleaning the cache deletes the whole video_wall folder under the app's data
 * directory only once its files add up to more than 100 MB, and that cleaning with no such folder
 * neither fails nor creates it. Each cleaning is started through the service's own entry point and
 * then run at once on the test thread.
 */
package com.elmevia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceCleanCacheTest {
  /**
   * Bytes in a megabyte. Being a long, it makes 60 * MB long arithmetic.
   */
  private static final long MB = 1024 * 1024;

  /** Sparse files: their length counts, nothing is written. */
  private static File sized(File dir, String name, long length) throws Exception {
    File file = new File(dir, name);
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      raf.setLength(length);
    }
    return file;
  }

  private static void cleanCache(Application app) throws Exception {
    // In Robolectric this only queues the intent on the application shadow. The lines below take
    // it back out and run it.
    BackgroundService.startCleanCache(app);
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
    BackgroundService service = Robolectric.buildService(BackgroundService.class, intent).create().get();
    // Called directly, so the cleaning is done before the asserts run; no worker thread is
    // involved.
    service.onHandleIntent(intent);
  }

  @Test
  public void removesTheCacheOnlyPast100Mb() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File root = new File(ContextCompat.getDataDir(app), "video_wall");
    root.mkdirs();
    File a = sized(root, "a.mp4", 60 * MB);
    File b = sized(root, "b.mp4", 40 * MB);
    cleanCache(app);
    // 60 MB + 40 MB is exactly 100 MB, which is not past the limit.
    assertTrue("exactly 100 MB stays", a.exists() && b.exists());

    // One more byte makes the total 100 MB + 1, which is past the limit.
    File c = sized(root, "c.json", 1);
    cleanCache(app);
    assertFalse(a.exists() || b.exists() || c.exists());
    // The folder itself goes too, not just its files.
    assertFalse(root.exists());
  }

  @Test
  public void missingCacheFolderIsNoError() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    cleanCache(app);
    assertFalse(new File(ContextCompat.getDataDir(app), "video_wall").exists());
  }
}
