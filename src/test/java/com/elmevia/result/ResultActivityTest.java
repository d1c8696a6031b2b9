package com.elmevia.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elmevia.activity.LegalActivity;
import com.elmevia.activity.MainActivity;
import com.elmevia.activity.R;
import com.elmevia.activity.ResultActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.ffmpeg.TTFFmpegService;
import com.elmevia.ffmpeg.FFmpegServiceTest;
import com.elmevia.fragment.OnRecordingListener;
import com.elmevia.fragment.VideoSingleEditFragment;
import com.elmevia.service.BackgroundService;
import com.elmevia.videoedit.FilterType;
import com.elmevia.videoedit.GLVideoSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultActivityTest.DeviceGpu.class)
public class ResultActivityTest {

  /** The device's GPU as GL names it; the rest of GL is Robolectric's. */
  @Implements(GLES20.class)
  public static class DeviceGpu extends ShadowGLES20 {
    static String renderer = "Adreno (TM) 640";

    @Implementation protected static String glGetString(int name) {
      return renderer;
    }
  }

  private Application app;
  private File clip;
  private File sound;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    DeviceGpu.renderer = "Adreno (TM) 640";
    clip = new File(app.getCacheDir(), "tmp_video.mp4");
    sound = new File(app.getCacheDir(), "tmp_sound.m4a");
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=1", "-pix_fmt", "yuv420p",
        clip.getPath());
    ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac", sound.getPath());
  }

  private static void ffmpeg(String... args) throws Exception {
    String[] command = new String[args.length + 4];
    command[0] = "/usr/bin/ffmpeg";
    command[1] = "-y";
    command[2] = "-loglevel";
    command[3] = "error";
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).inheritIO().start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
  }

  private void network(int type) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
        true, NetworkInfo.State.CONNECTED);
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
  }

  private ActivityController<ResultActivity> open(String soundPath) {
    Intent intent = new Intent(app, ResultActivity.class);
    intent.putExtra("tmp_video_file_path", clip.getPath());
    intent.putExtra("tmp_sound_file_path", soundPath);
    intent.putExtra("source_sound_video", "");
    ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private static VideoSingleEditFragment fragment(ResultActivity activity) {
    return (VideoSingleEditFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.edit_fragment_container);
  }

  /** Drives the preview's renderer as the GL thread does: surface made and sized, one frame drawn. */
  private static void drawFrame(ResultActivity activity, boolean surfaceNew) {
    ViewGroup container = activity.findViewById(R.id.surface_container);
    GLSurfaceView.Renderer renderer = ((GLVideoSurfaceView) container.getChildAt(0)).getRenderer();
    if (surfaceNew) {
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, 160, 120);
    }
    renderer.onDrawFrame(null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void opensWithTheEditFragmentAndShowsTheUploadToggleOnWifiOnly() {
    network(ConnectivityManager.TYPE_WIFI);
    ResultActivity onWifi = open(sound.getPath()).get();
    assertNotNull(fragment(onWifi));
    assertNotNull(((ViewGroup) onWifi.findViewById(R.id.surface_container)).getChildAt(0));
    assertEquals(View.VISIBLE, onWifi.findViewById(R.id.upload_container).getVisibility());
    assertTrue(onWifi.findViewById(R.id.upload_toggle_icon).isSelected());

    network(ConnectivityManager.TYPE_MOBILE);
    ResultActivity onMobile = open(sound.getPath()).get();
    assertEquals(View.GONE, onMobile.findViewById(R.id.upload_container).getVisibility());
  }

  @Test public void swipingThePagerSetsTheRenderersFilter() {
    ResultActivity activity = open("").get();
    drawFrame(activity, true);
    assertEquals(FilterType.FILTER_ROSY, fragment(activity).getFilter());

    ((ViewPager) activity.findViewById(R.id.filters_view)).setCurrentItem(3);
    drawFrame(activity, false);
    assertEquals(FilterType.FILTER_DARK, fragment(activity).getFilter());
  }

  @Test public void guideShowsUntilDismissedOnceAndThePagerOnlyOnASupportedGpu() {
    ResultActivity first = open("").get();
    View pager = first.findViewById(R.id.filters_view);
    View guide = first.findViewById(R.id.result_guide_overlay);
    assertEquals(View.GONE, pager.getVisibility());
    drawFrame(first, true);
    assertEquals(View.VISIBLE, pager.getVisibility());
    assertEquals(View.VISIBLE, guide.getVisibility());
    guide.performClick();
    assertEquals(View.GONE, guide.getVisibility());

    ResultActivity second = open("").get();
    drawFrame(second, true);
    assertEquals(View.VISIBLE, second.findViewById(R.id.filters_view).getVisibility());
    assertEquals(View.GONE, second.findViewById(R.id.result_guide_overlay).getVisibility());

    DeviceGpu.renderer = "ARM Mali-400 MP";
    ResultActivity unsupported = open("").get();
    drawFrame(unsupported, true);
    assertEquals(View.GONE, unsupported.findViewById(R.id.filters_view).getVisibility());
  }

  /** The clip the renderer wrote is merged with the sound, saved as tiptap_<millis>.mp4 and uploaded. */
  private File finishRecording(boolean toggleUpload) throws Exception {
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTFFmpegService.class),
        Robolectric.setupService(TTFFmpegService.class).onBind(new Intent(app, TTFFmpegService.class)));
    network(ConnectivityManager.TYPE_WIFI);
    ResultActivity activity = open(sound.getPath()).get();
    if (toggleUpload) {
      activity.findViewById(R.id.upload_toggle_container).performClick();
    }
    File rendered = new File(app.getFilesDir(), "recordingVideo.mp4");
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=1", "-pix_fmt", "yuv420p",
        rendered.getPath());
    Field listener = VideoSingleEditFragment.class.getDeclaredField("listener");
    listener.setAccessible(true);
    ((OnRecordingListener) listener.get(fragment(activity))).onResultReady(rendered.getPath());

    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TipTap");
    long deadline = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      File[] saved = folder.listFiles((dir, name) -> name.matches("tiptap_\\d+\\.mp4"));
      if (saved != null && saved.length == 1 && saved[0].length() > 0) {
        return saved[0];
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no tiptap_<millis>.mp4 in " + folder);
  }

  @Test public void finishedRecordingIsMergedSavedAndUploadedOnWifiWithTheToggleOn() throws Exception {
    File saved = finishRecording(false);
    String streams = FFmpegServiceTest.run("/usr/bin/ffprobe", "-v", "error", "-show_entries",
        "stream=codec_type", "-of", "csv=p=0", saved.getPath());
    assertTrue(streams, streams.contains("video") && streams.contains("audio"));
    Intent upload = nextUpload();
    assertNotNull(upload);
    assertEquals(saved.getAbsolutePath(), upload.getStringExtra("file_path"));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
  }

  @Test public void finishedRecordingIsNotUploadedWithTheToggleOffWhichTheNextScreenKeeps() throws Exception {
    finishRecording(true);
    assertNull(nextUpload());
    assertFalse(open(sound.getPath()).get().findViewById(R.id.upload_toggle_icon).isSelected());
  }

  private Intent nextUpload() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(BackgroundService.class.getName())) {
        return intent;
      }
    }
    return null;
  }

  @Test public void retakeHomeAndLegalOpenTheirScreens() {
    ResultActivity retake = open(sound.getPath()).get();
    retake.findViewById(R.id.button_retake).performClick();
    assertEquals(VideoRecorderActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(retake.isFinishing());

    ResultActivity home = open(sound.getPath()).get();
    home.findViewById(R.id.button_home).performClick();
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(home.isFinishing());

    ResultActivity legal = open(sound.getPath()).get();
    legal.findViewById(R.id.legal_link).performClick();
    Intent terms = shadowOf(app).getNextStartedActivity();
    assertEquals(LegalActivity.class.getName(), terms.getComponent().getClassName());
    assertEquals(2, terms.getIntExtra("extra_kind", 0));
  }
}
