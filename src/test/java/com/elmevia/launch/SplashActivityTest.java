/*
 * Runs SplashActivity to completion under Robolectric and checks what it opens and stores. On
 * first launch it must open MainActivity and then the tutorial, marked as coming from the splash,
 * clear the first-launch flag, place the sample file and write the blur image. A second launch
 * must open only MainActivity. Another test checks that a stored video URL with a downloaded main
 * file present leads to the file being deleted, the last URL cleared and no service started. A
 * sample frame is registered before each test so frame extraction has a bitmap.
 */
package com.elmevia.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.elmevia.activity.MainActivity;
import com.elmevia.activity.SplashActivity;
import com.elmevia.activity.TutorialActivity;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.prefs.AnalyticsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  @Before
  public void registerSampleFrame() {
    String sample = MediaFiles.getSampleFile(RuntimeEnvironment.getApplication()).getPath();
    // Robolectric answers getFrameAtTime() with the frame at time 1.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(sample), 1,
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
  }

  /** Launches the splash screen and returns the screens it opened once it finished. */
  static List<Intent> launch() throws InterruptedException {
    Activity splash = Robolectric.buildActivity(SplashActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().get();
    // The loop waits at most 60 seconds for the splash to finish.
    long end = System.currentTimeMillis() + 60000;
    while (!splash.isFinishing() && System.currentTimeMillis() < end) {
      // The sleep lets background work post its results, and idle then delivers them on the main
      // looper.
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    List<Intent> opened = new ArrayList<>();
    // Drains the queue until it is empty, so each started intent is collected exactly once.
    for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
      opened.add(next);
    }
    return opened;
  }

  @Test
  public void firstLaunchOpensMainWithTheTutorialAboveAndStoresTheBlurImage() throws Exception {
    List<Intent> opened = launch();
    // Latest first: the tutorial, then MainActivity under it.
    assertEquals(2, opened.size());
    assertEquals(TutorialActivity.class.getName(), opened.get(0).getComponent().getClassName());
    assertTrue(opened.get(0).getBooleanExtra("extra_from_splash", false));
    assertEquals(MainActivity.class.getName(), opened.get(1).getComponent().getClassName());
    assertEquals(Intent.ACTION_MAIN, opened.get(1).getAction());
    // The default is true, so only a stored false passes.
    assertFalse(AnalyticsHelper.getBoolean("is_first_launch", true));
    assertTrue(MediaFiles.getSampleFile(RuntimeEnvironment.getApplication()).exists());
    assertTrue(new File(AnalyticsHelper.getBlurImage()).isFile());

    // A second launch in the same test keeps the stored preferences, so it is no longer a first
    // launch.
    List<Intent> again = launch();
    assertEquals(1, again.size());
    assertEquals(MainActivity.class.getName(), again.get(0).getComponent().getClassName());
  }

  @Test
  public void withoutCloudVideoTheDownloadedMainVideoIsDropped() throws Exception {
    File main = MediaFiles.getMainDefaultFile(RuntimeEnvironment.getApplication());
    // createNewFile returns true only if the file did not exist yet.
    assertTrue(main.createNewFile());
    AnalyticsHelper.setVideoUrl("https://file-storage.example/old.mp4");
    launch();
    assertFalse(main.exists());
    assertEquals("", AnalyticsHelper.getLastVideoUrl());
    // No service may start when there is no cloud video.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }
}
