package com.elmevia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elmevia.activity.MainActivity;
import com.elmevia.activity.SplashActivity;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudVideoDownloadTest {

  /** Launches the splash screen and returns the first screen it opened once it finished. */
  private static Intent launch() throws InterruptedException {
    Activity splash = Robolectric.buildActivity(SplashActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().get();
    long end = System.currentTimeMillis() + 20000;
    while (!splash.isFinishing() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(splash).getNextStartedActivity();
  }

  @Test
  public void downloadLeavesTheTmpFileAndTheNextLaunchMovesItInPlace() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    StandInServer server = UploadTest.startServer();
    try {
      byte[] video = new byte[90000];
      for (int i = 0; i < video.length; i++) {
        video[i] = (byte) (i * 7);
      }
      File served = new File(server.getStorageDir(), "cloud/video.mp4");
      served.getParentFile().mkdirs();
      Files.write(served.toPath(), video);
      String url = "https://file-storage.example/cloud/video.mp4";
      AnalyticsHelper.putString("cloud_video_id", url);
      AnalyticsHelper.putString("cloud_video_url", url);
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
          .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
              ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      // Only the main video has a frame, so a blur image shows that it was made from that video.
      File main = MediaFiles.getMainDefaultFile(app);
      ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(main.getPath()), -1,
          Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));

      launch();
      UploadTest.runStartedService(BackgroundService.class);
      File tmp = MediaFiles.getTmpDefaultFile(app);
      long end = System.currentTimeMillis() + 20000;
      while (AnalyticsHelper.getString("tmp_video_url", "").isEmpty()
          && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertArrayEquals(video, Files.readAllBytes(tmp.toPath()));
      assertFalse(main.exists());

      Intent next = launch();
      assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
      assertFalse(tmp.exists());
      assertArrayEquals(video, Files.readAllBytes(main.toPath()));
      assertTrue(new File(AnalyticsHelper.getBlurImage()).isFile());
      assertEquals(url, AnalyticsHelper.getLastVideoUrl());
      assertNull("the video in place is not downloaded again",
          shadowOf(app).getNextStartedService());
    } finally {
      server.stop();
    }
  }
}
