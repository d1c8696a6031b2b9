package com.elmevia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.elmevia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private StandInServer server;
  private Application app;

  /** Starts the stand-in server; port 443 is the machine's, another run may hold it a while. */
  public static StandInServer startServer() throws Exception {
    // Serves the examples from StandInServer.EXAMPLES.
    return startServer(StandInServer.EXAMPLES);
  }

  /** The same, with the examples list and clips served from the given folder. */
  public static StandInServer startServer(File examples) throws Exception {
    // Each call gets its own empty temporary storage folder, so runs never see each other's
    // uploads.
    File storage = Files.createTempDirectory("file-storage").toFile();
    long end = System.currentTimeMillis() + 120000;
    // Retries every 500 ms while port 443 is still bound, and rethrows the BindException once 120
    // s have passed.
    while (true) {
      StandInServer server = new StandInServer(examples, storage);
      try {
        server.start();
        return server;
      } catch (BindException e) {
        server.stop();
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(500);
      }
    }
  }

  /** Starts the service the app asked for as Android would: create, then its start command. */
  static void runStartedService(Class<? extends IntentService> type) {
    // Takes the intent the app queued with startService. The test fails if it names another class,
    // or throws if none was queued.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // create() then startCommand(0, 1) mirrors Android's order: no flags and start id 1.
    Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /**
   * Polls every 50 ms until the file exists with exactly the expected length, which avoids reading
   * a half-written file. It gives up after 20 s and returns the file either way, so callers must
   * assert on it.
   */
  static File await(File file, long length) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!(file.isFile() && file.length() == length) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    return file;
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = startServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Writes 70000 bytes into the app's files directory. The pattern i * 31 + name length makes
   * files with different names differ: byte 0 is 9 for "saved.mp4" and 10 for "shared.mp4".
   */
  private File work(String name) throws Exception {
    File file = new File(app.getFilesDir(), name);
    byte[] bytes = new byte[70000];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (i * 31 + name.length());
    }
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** The server stored the work's bytes under the day's folder and its key. */
  public static void assertStored(StandInServer server, File work, String workId) throws Exception {
    // The day is taken when asserting, in the JVM's default time zone.
    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    File stored = await(new File(server.getStorageDir(), "tiptap_works/" + day + "/" + workId),
        work.length());
    // Needed because await also returns when the file never appears.
    assertTrue(stored + " was not stored", stored.isFile());
    assertArrayEquals(Files.readAllBytes(work.toPath()), Files.readAllBytes(stored.toPath()));
  }

  @Test
  public void backgroundServiceUploadsTheWorkUnderItsKey() throws Exception {
    File work = work("saved.mp4");
    // The key passed here differs from the file's name, so the stored path proves the key was
    // used.
    BackgroundService.startUpload(app, work.getPath(), "0a1b2c.mp4");
    runStartedService(BackgroundService.class);
    assertStored(server, work, "0a1b2c.mp4");
  }

  @Test
  public void networkConnectServiceUploadsTheFileUnderItsKey() throws Exception {
    File work = work("shared.mp4");
    // No key is given here; the test expects the file's own name as its key.
    NetworkConnectService.uploadFile(app, work.getPath());
    runStartedService(NetworkConnectService.class);
    assertStored(server, work, "shared.mp4");
  }
}
