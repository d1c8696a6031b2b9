/*
 * Robolectric tests drive the result screen: its GL preview, the filter pager and guide, the
 * upload toggle, the save pipeline and the retake, home and legal buttons. setUp makes a real
 * one-second clip and sine-tone sound with the ffmpeg binary at /usr/bin/ffmpeg, so the host needs
 * that binary. Shadows applied to the whole class fake the GL renderer name and the extractor's
 * sample times and file opening. No GL thread runs, so drawFrame calls the renderer directly. The
 * save tests first prepare tracks, metadata and the bound ffmpeg service in tapSave, then poll in
 * real time while the save runs on other threads.
 */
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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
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
import com.elmevia.fragment.VideoSingleEditFragment;
import com.elmevia.service.BackgroundService;
import com.elmevia.service.UploadTest;
import com.elmevia.standin.StandInServer;
import com.elmevia.videoedit.FilterType;
import com.elmevia.videoedit.GLVideoSurfaceView;
import com.elmevia.videoedit.VideoState;

import java.io.File;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ResultActivityTest.DeviceGpu.class, ResultActivityTest.DeviceExtractor.class})
public class ResultActivityTest {

  /** The device's GPU as GL names it; the rest of GL is Robolectric's. */
  @Implements(GLES20.class)
  public static class DeviceGpu extends ShadowGLES20 {
    /**
     * Static so each test can pick the renderer name before opening the screen; setUp restores
     * this value.
     */
    static String renderer = "Adreno (TM) 640";

    /**
     * Returns the same renderer name whatever is asked, so any GL string query sees it.
     */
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
    // Both files live in the cache dir and are rebuilt for each test, so an edit one test makes to
    // them does not reach the next.
    clip = new File(app.getCacheDir(), "tmp_video.mp4");
    sound = new File(app.getCacheDir(), "tmp_sound.m4a");
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=1", "-pix_fmt", "yuv420p",
        clip.getPath());
    ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac", sound.getPath());
  }

  private static void ffmpeg(String... args) throws Exception {
    // Four fixed arguments come first: -y overwrites existing output and -loglevel error keeps the
    // log quiet. The caller's arguments follow, so 2 arguments give a 6-element command.
    String[] command = new String[args.length + 4];
    command[0] = "/usr/bin/ffmpeg";
    command[1] = "-y";
    command[2] = "-loglevel";
    command[3] = "error";
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).inheritIO().start();
    // waitFor returns false if 60 s pass without an exit, which fails the test; a nonzero exit
    // code fails it as well.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
  }

  private void network(int type) {
    // A connected network of the given type becomes the active network that the screen checks for
    // the upload toggle.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
        true, NetworkInfo.State.CONNECTED);
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
  }

  private ActivityController<ResultActivity> open(String soundPath) {
    Intent intent = new Intent(app, ResultActivity.class);
    intent.putExtra("tmp_video_file_path", clip.getPath());
    intent.putExtra("tmp_sound_file_path", soundPath);
    // The source sound video extra is sent empty.
    intent.putExtra("source_sound_video", "");
    ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
    // Drains the work that create, start and resume posted to the main looper before the test
    // looks at the views.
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
    // The container's first child is the GL preview view; its renderer is driven here instead of
    // by a GL thread.
    GLSurfaceView.Renderer renderer = ((GLVideoSurfaceView) container.getChildAt(0)).getRenderer();
    if (surfaceNew) {
      // Surface creation and sizing run only for a new surface; the 160x120 size matches the clip.
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, 160, 120);
    }
    renderer.onDrawFrame(null);
    // Runs on the main thread whatever the renderer posted while drawing.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void opensWithTheEditFragmentAndShowsTheUploadToggleOnWifiOnly() {
    network(ConnectivityManager.TYPE_WIFI);
    ResultActivity onWifi = open(sound.getPath()).get();
    assertNotNull(fragment(onWifi));
    assertNotNull(((ViewGroup) onWifi.findViewById(R.id.surface_container)).getChildAt(0));
    // On Wi-Fi the upload toggle shows and starts selected; on mobile data it is hidden.
    assertEquals(View.VISIBLE, onWifi.findViewById(R.id.upload_container).getVisibility());
    assertTrue(onWifi.findViewById(R.id.upload_toggle_icon).isSelected());

    network(ConnectivityManager.TYPE_MOBILE);
    ResultActivity onMobile = open(sound.getPath()).get();
    assertEquals(View.GONE, onMobile.findViewById(R.id.upload_container).getVisibility());
  }

  @Test public void swipingThePagerSetsTheRenderersFilter() {
    ResultActivity activity = open("").get();
    drawFrame(activity, true);
    // After the first frame the filter is the default rosy one.
    assertEquals(FilterType.FILTER_ROSY, fragment(activity).getFilter());

    ((ViewPager) activity.findViewById(R.id.filters_view)).setCurrentItem(3);
    drawFrame(activity, false);
    assertEquals(FilterType.FILTER_DARK, fragment(activity).getFilter());
  }

  @Test public void guideShowsUntilDismissedOnceAndThePagerOnlyOnASupportedGpu() {
    ResultActivity first = open("").get();
    View pager = first.findViewById(R.id.filters_view);
    View guide = first.findViewById(R.id.result_guide_overlay);
    // The pager stays hidden until the first frame, when the GPU has been checked.
    assertEquals(View.GONE, pager.getVisibility());
    drawFrame(first, true);
    assertEquals(View.VISIBLE, pager.getVisibility());
    assertEquals(View.VISIBLE, guide.getVisibility());
    // Tapping the guide hides it; a screen opened later does not show it again.
    guide.performClick();
    assertEquals(View.GONE, guide.getVisibility());

    ResultActivity second = open("").get();
    drawFrame(second, true);
    assertEquals(View.VISIBLE, second.findViewById(R.id.filters_view).getVisibility());
    assertEquals(View.GONE, second.findViewById(R.id.result_guide_overlay).getVisibility());

    // With this renderer name the pager stays hidden after the first frame.
    DeviceGpu.renderer = "ARM Mali-400 MP";
    ResultActivity unsupported = open("").get();
    drawFrame(unsupported, true);
    assertEquals(View.GONE, unsupported.findViewById(R.id.filters_view).getVisibility());
  }

  @Test public void anUnsupportedGpuKeepsThePassThroughFilterWhicheverIsPicked() {
    DeviceGpu.renderer = "ARM Mali-400 MP";
    ResultActivity activity = open("").get();
    drawFrame(activity, true);
    assertEquals(FilterType.FILTER_DUMMY, fragment(activity).getFilter());

    // On this GPU a picked filter is replaced by the pass-through one at the next frame.
    fragment(activity).setFilter(FilterType.FILTER_DARK);
    drawFrame(activity, false);
    assertEquals(FilterType.FILTER_DUMMY, fragment(activity).getFilter());
  }

  /**
   * The clip's frames at 15 a second, as the device's extractor reads them from the file; a slow
   * device's file opening is held at the gate until it is counted down.
   */
  @Implements(MediaExtractor.class)
  public static class DeviceExtractor extends ShadowMediaExtractor {
    /**
     * A latch with count 0 lets await return at once; tapSave swaps in a count of 1 when the tap
     * must come early.
     */
    static CountDownLatch gate = new CountDownLatch(0);
    private int sample;

    @Implementation @Override protected void setDataSource(String path) {
      try {
        // An interrupted wait restores the thread's interrupt flag and opens the file anyway.
        gate.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      super.setDataSource(path);
    }

    @Implementation @Override protected boolean advance() {
      // Counts the samples read, so each sample time follows the read position.
      sample++;
      return super.advance();
    }

    @Implementation protected long getSampleTime() {
      // Times step 1,000,000 / 15 µs per sample: sample 1 gives 66666 µs and sample 15 gives
      // 1,000,000 µs, one second.
      return sample * 1000000L / 15;
    }
  }

  /**
   * Save, as a user taps it while the GL thread draws: the clip's 15 frames are rendered into the
   * movie, which is merged with the sound, kept as Movies/TipTap/tiptap_<millis>.mp4 and scanned.
   * Tapped early, the save comes before the preview's decoder has opened the clip.
   */
  private ActivityController<ResultActivity> tapSave(boolean toggleUpload, boolean early) throws Exception {
    // Binds the ffmpeg service in-process so the merge with the sound can run.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTFFmpegService.class),
        Robolectric.setupService(TTFFmpegService.class).onBind(new Intent(app, TTFFmpegService.class)));
    // The shadow codec takes 512-byte samples: one a frame.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()),
        MediaFormat.createVideoFormat("video/avc", 160, 120), new byte[15 * 512]);
    ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
    ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
    ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    // The sound reports 1000 ms, as long as the clip.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    network(ConnectivityManager.TYPE_WIFI);
    ActivityController<ResultActivity> controller = open(sound.getPath());
    ResultActivity activity = controller.get();
    // On Wi-Fi the toggle starts on, so this click turns uploading off.
    if (toggleUpload) {
      activity.findViewById(R.id.upload_toggle_container).performClick();
    }
    // For an early tap the latch holds the preview decoder's file open until after the tap below.
    DeviceExtractor.gate = new CountDownLatch(early ? 1 : 0);
    drawFrame(activity, true);
    // This click is the save tap; counting the latch down afterwards lets the decoder open the
    // clip.
    activity.findViewById(R.id.button_play_original_clip).performClick();
    DeviceExtractor.gate.countDown();
    return controller;
  }

  private File saveTap(boolean toggleUpload, boolean early) throws Exception {
    ActivityController<ResultActivity> controller = tapSave(toggleUpload, early);
    ResultActivity activity = controller.get();
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TipTap");
    long deadline = System.currentTimeMillis() + 30000;
    // Polls every 5 ms for up to 30 s, drawing frames so the recording renderer moves on. The wait
    // ends when exactly one matching file exists and the media scanner has been given its path.
    while (System.currentTimeMillis() < deadline) {
      drawFrame(activity, false);
      File[] saved = folder.listFiles((dir, name) -> name.matches("tiptap_\\d+\\.mp4"));
      if (saved != null && saved.length == 1
          && ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath())) {
        // Pausing the activity before returning stops its work while the test checks the file.
        controller.pause();
        return saved[0];
      }
      Thread.sleep(5);
    }
    throw new AssertionError("no tiptap_<millis>.mp4 scanned in " + folder);
  }

  @Test public void aSaveTapRendersMergesKeepsAndUploadsOnWifiWithTheToggleOn() throws Exception {
    StandInServer server = UploadTest.startServer();
    try {
      File saved = saveTap(false, false);
      String video = FFmpegServiceTest.run("/usr/bin/ffprobe", "-v", "error", "-count_frames", "-select_streams",
          "v", "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", saved.getPath());
      // An h264 160x120 stream with 15 frames means every frame of the clip was rendered.
      assertEquals("h264,160,120,15", video.trim());
      String audio = FFmpegServiceTest.run("/usr/bin/ffprobe", "-v", "error", "-select_streams", "a",
          "-show_entries", "stream=codec_name", "-of", "csv=p=0", saved.getPath());
      assertEquals("aac", audio.trim());

      // The upload is started as a service intent naming the saved file; running the service with
      // it must store the file on the test server.
      Intent upload = nextUpload();
      assertEquals(saved.getAbsolutePath(), upload.getStringExtra("file_path"));
      Robolectric.buildService(BackgroundService.class, upload).create().startCommand(0, 1);
      UploadTest.assertStored(server, saved, upload.getStringExtra("work_id"));
    } finally {
      server.stop();
    }
  }

  @Test public void anEarlySaveTapWithTheToggleOffSavesButUploadsNothingWhichTheNextScreenKeeps() throws Exception {
    saveTap(true, true);
    // With the toggle off no upload starts, and the next result screen opens with the toggle
    // unselected.
    assertNull(nextUpload());
    assertFalse(open(sound.getPath()).get().findViewById(R.id.upload_toggle_icon).isSelected());
  }

  /** A save tap that cannot end in a kept video: the screen says so and shows its edit controls again. */
  private void failedSaveTap(String toast) throws Exception {
    ActivityController<ResultActivity> controller = tapSave(false, false);
    ResultActivity activity = controller.get();
    long deadline = System.currentTimeMillis() + 30000;
    // Waits for any toast for up to 30 s, drawing frames meanwhile so the save can proceed.
    while (ShadowToast.getLatestToast() == null) {
      assertTrue("no toast", System.currentTimeMillis() < deadline);
      drawFrame(activity, false);
      Thread.sleep(5);
    }
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
    // The processing overlay hides and the edit controls show again; nothing is scanned and no
    // upload starts.
    assertEquals(View.GONE, activity.findViewById(R.id.result_processing_layout).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_edit).getVisibility());
    controller.pause();
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    assertNull(nextUpload());
  }

  @Test public void aSaveWhoseSoundFileIsEmptyFailsTheMergeAndSaysTheVideoCouldNotBeProcessed() throws Exception {
    // Recreates the sound as an empty file so the merge has no audio to use.
    assertTrue(sound.delete() && sound.createNewFile());
    failedSaveTap(app.getString(R.string.video_processing_error));
  }

  @Test public void aSaveThatCannotBeCopiedToMoviesUploadsAndScansNothingAndSaysTheVideoCouldNotBeSaved() throws Exception {
    File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    // A file where the TipTap folder goes: the folder cannot be made.
    movies.mkdirs();
    // A plain file with the folder's name means the folder cannot be created, so copying into it
    // fails.
    assertTrue(new File(movies, "TipTap").createNewFile());
    failedSaveTap(app.getString(R.string.result_save_error));
  }

  @Test public void leavingTheScreenWhileSavingEndsTheRecordingDecoder() throws Exception {
    ActivityController<ResultActivity> controller = tapSave(false, false);
    ResultActivity activity = controller.get();
    GLVideoSurfaceView view = (GLVideoSurfaceView) ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
    // Draws frames for up to 30 s until the view is recording and its first render is done.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
        && (view.getState() != VideoState.VIDEO_STATE_RECORDING || !view.isFirstRenderDone()); ) {
      drawFrame(activity, false);
      Thread.sleep(5);
    }
    // No more frames are drawn, so the decoder waits for the next one to be taken.
    Thread.sleep(200);
    // Pausing the screen must end the decoder's thread: the loop polls for up to 5 s until the
    // player's thread field is null.
    Object player = ReflectionHelpers.getField(fragment(activity), "videoPlayer");
    controller.pause();
    for (long end = System.currentTimeMillis() + 5000; ReflectionHelpers.getField(player, "thread") != null
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
    }
    assertNull(ReflectionHelpers.getField(player, "thread"));
  }

  private Intent nextUpload() {
    // Takes started service intents off the queue in order, skipping other services, and returns
    // the first upload intent or null when none is left.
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
    // Retake starts the recorder, and home starts the main screen, each finishing the result
    // screen.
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
    // The legal link opens the legal screen with extra_kind 2.
    assertEquals(2, terms.getIntExtra("extra_kind", 0));
  }
}
