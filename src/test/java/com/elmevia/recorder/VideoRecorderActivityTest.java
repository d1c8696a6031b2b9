/*
 * Robolectric tests drive the video recorder screen: opening, the record countdown, recording over
 * a playing clip, the speed-up and the hand-off to the result screen, plus the failure paths.
 * setUp fakes a front camera, free storage and the sample video's duration. It also routes Rx io
 * work to a trampoline and Rx computation work to a TestScheduler that the tests advance by hand.
 * tearDown resets the Rx hooks and clears the CameraManager singleton so no camera state carries
 * into the next test. open() must run before recordAfterCountdown(), since it supplies the preview
 * surface the camera needs. The two custom shadows apply only where a test names them in @Config,
 * and setUp resets their static switches.
 */
package com.elmevia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.elmevia.R;
import com.elmevia.activity.ResultActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.ffmpeg.TTFFmpegService;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.camera.CameraManager;
import com.elmevia.camera.CameraStateListener;
import com.elmevia.fragment.NoStorageDialog;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderActivityTest {
  /**
   * Registered as the length of both the sample and the recorded video, so recording ends once
   * this much playback time has passed; tests idle the looper by this amount to reach the end.
   */
  private static final int DURATION_MS = 2000;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Nothing scheduled on Rx computation runs until the test calls advanceTimeBy or triggerActions,
   * so timed steps such as the remaining-time stop happen exactly when the test chooses.
   */
  private final TestScheduler computation = new TestScheduler();
  private VideoRecorderActivity activity;
  private Fragment fragment;

  /** The device's camera: a query once it is open or the preview start can fail, as a busy one's do. */
  @Implements(Camera.class)
  public static class DeviceCamera extends ShadowCamera {
    /**
     * The switches are static because Robolectric makes the shadow instances itself; tests set
     * them before opening the camera.
     */
    static boolean queryFails;
    static boolean previewFails;
    /**
     * Holds the shadow whose query threw, so a test can check afterwards that this camera was
     * released.
     */
    static DeviceCamera failedQuery;
    private boolean opened;

    /**
     * Marks the camera as opened, so a failing query can only come from a camera that went through
     * open().
     */
    @Implementation protected static Camera open(int id) {
      Camera camera = ShadowCamera.open(id);
      ((DeviceCamera) Shadow.extract(camera)).opened = true;
      return camera;
    }

    @Implementation @Override protected Camera.Parameters getParameters() {
      // The failure fires once: clearing queryFails before throwing lets the next open query
      // normally.
      if (queryFails && opened) {
        queryFails = false;
        failedQuery = this;
        throw new RuntimeException("getParameters failed (empty parameters)");
      }
      return super.getParameters();
    }

    @Implementation @Override protected void startPreview() {
      if (previewFails) {
        throw new RuntimeException("startPreview failed");
      }
      super.startPreview();
    }
  }

  /** The device's recorder: its start fails while the microphone is busy. */
  @Implements(MediaRecorder.class)
  public static class DeviceRecorder extends ShadowMediaRecorder {
    static boolean microphoneBusy;

    /**
     * Throwing from start() makes MediaRecorder.start fail the way it does when the microphone is
     * taken.
     */
    @Implementation @Override protected void start() {
      if (microphoneBusy) {
        throw new IllegalStateException("start failed");
      }
      super.start();
    }
  }

  @Before
  public void setUp() {
    DeviceCamera.queryFails = false;
    DeviceCamera.previewFails = false;
    DeviceRecorder.microphoneBusy = false;
    // The trampoline runs io work at once on the calling thread, so io steps finish inside the
    // call that starts them.
    RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computation);
    // The device: a front camera (Robolectric's default parameters), 400 MB free.
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(0, front);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    // 100000 blocks at Robolectric's 4096-byte block size give about 410 MB free, which is enough
    // that no storage dialog appears.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    // The sample video the recorder plays when it is opened without a video.
    MediaFiles.prepareSampleVideo(app);
    String sample = MediaFiles.getSampleVideoFile(app).getPath();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample),
        new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    // Both the sample path and the path the recorder writes to report 2000 ms, so any duration
    // read of either returns the same length.
    for (String video : new String[] {sample, MediaFiles.getRecordedVideoFile(app).getPath()}) {
      ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION,
          String.valueOf(DURATION_MS));
    }
  }

  @After
  public void tearDown() {
    RxJavaPlugins.reset();
    // CameraManager keeps a static instance; without clearing it, the next test would get the
    // previous test's camera and listener.
    ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
  }

  /** Opens the recorder as the home page's create button does; the camera texture comes up. */
  private void open() {
    // setup() runs create, start and resume; the idle that follows drains the work those steps
    // posted to the main looper.
    activity = Robolectric.buildActivity(VideoRecorderActivity.class, new Intent()).setup().get();
    idle();
    fragment = activity.getSupportFragmentManager().findFragmentById(R.id.video_recorder_content);
    TextureView preview = activity.findViewById(R.id.camera_preview);
    // Under Robolectric a TextureView never gets a surface of its own, so the test attaches one
    // and calls the listener itself, sized 120x160.
    preview.setSurfaceTexture(new SurfaceTexture(0));
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 120, 160);
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps record and lets the countdown run out; returns the recorder it started. */
  private MediaRecorder recordAfterCountdown() {
    activity.findViewById(R.id.record_progress).performClick();
    TextView countdown = activity.findViewById(R.id.countdown_text);
    assertEquals(View.VISIBLE, countdown.getVisibility());
    assertEquals("3", countdown.getText().toString());
    // One tick a second (each a frame late at most), then recording.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals(View.GONE, countdown.getVisibility());
    MediaRecorder recorder = ReflectionHelpers.getField(fragment, "mediaRecorder");
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    // Checks that the recorder records from the camera that CameraManager owns, not from a second
    // camera.
    assertSame(CameraManager.getInstance().getCamera(), shadowOf(recorder).getCamera());
    return recorder;
  }

  @Test
  public void recordsOverTheVideoThenSpeedsItUpAndOpensTheResult() throws Exception {
    // Binding the ffmpeg service in-process lets the speed-up run inside the test.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTFFmpegService.class),
        Robolectric.setupService(TTFFmpegService.class).onBind(null));
    open();
    // With about 410 MB free, the low-storage dialog must not appear.
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(NoStorageDialog.TAG));

    activity.findViewById(R.id.speed_epic).performClick();
    assertTrue(activity.findViewById(R.id.speed_epic).isSelected());
    assertFalse(activity.findViewById(R.id.speed_slow).isSelected());
    assertFalse(activity.findViewById(R.id.speed_normal).isSelected());
    SimpleExoPlayer player = ReflectionHelpers.getField(fragment, "player");
    // The epic speed sets the player to play at 0.3 times normal speed.
    assertEquals(0.3f, player.getPlaybackParameters().speed, 0f);

    MediaRecorder recorder = recordAfterCountdown();
    // As the camera would, the recording is left where MediaRecorder was told to write it.
    Files.copy(MediaFiles.getSampleVideoFile(app).toPath(),
        new File(shadowOf(recorder).getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The speed-up writes its output here; the result intent must carry this same path.
    File tmpVideo = new File(app.getFilesDir(), "tmp_video.mp4");
    // A frame of the sped-up clip, at the time Robolectric's getFrameAtTime() looks up.
    ShadowMediaMetadataRetriever.addFrame(tmpVideo.getPath(), 1,
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));

    // The video plays to its end: the recording stops and the speed-up runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS));
    // Once 2000 ms of playback have passed, the recorder has been stopped and released.
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_panel).getVisibility());

    Intent result = null;
    // The speed-up runs on real threads, so the loop polls every 50 ms for up to 60 s. Each pass
    // drains the main looper and runs any due computation actions, then looks for a started
    // activity.
    for (long end = System.currentTimeMillis() + 60000; result == null && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      idle();
      computation.triggerActions();
      result = shadowOf(app).getNextStartedActivity();
    }
    assertNotNull(result);
    assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(tmpVideo.getPath(), result.getStringExtra("tmp_video_file_path"));
    assertEquals(new File(app.getFilesDir(), "tmp_sound.m4a").getPath(),
        result.getStringExtra("tmp_sound_file_path"));
    // The output must hold data, a blurred still must be written to the data dir, and the recorder
    // must finish itself.
    assertTrue(tmpVideo.length() > 0);
    assertTrue(new File(ContextCompat.getDataDir(app), "result_blur.jpg").exists());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aVideoGivenAsAnHttpsUriPlaysBehindTheCamera() {
    Uri clip = Uri.parse("https://content-cdn.example/v1/work/examples/clip.mp4");
    // Registering media info for the URI's data source lets the shadow player prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    activity = Robolectric.buildActivity(VideoRecorderActivity.class, new Intent().setData(clip)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    fragment = activity.getSupportFragmentManager().findFragmentById(R.id.video_recorder_content);
    SimpleExoPlayer player = ReflectionHelpers.getField(fragment, "player");
    // After 500 ms of looper time a position above zero shows the clip is playing.
    assertTrue(player.getCurrentPosition() > 0);
  }

  @Test
  public void aSecondTapStopsOnlyWhenTheRemainingTimeIsUp() {
    open();
    MediaRecorder recorder = recordAfterCountdown();
    // A second tap while recording does not stop it at once; the recording runs until the
    // remaining time is used up.
    activity.findViewById(R.id.record_progress).performClick();

    // Slow speed: the 2 s video takes 4 s to record.
    computation.advanceTimeBy(3000, TimeUnit.MILLISECONDS);
    idle();
    // At 3000 ms, under the 4000 ms the slow speed needs, the recorder is still recording; at 4100
    // ms it has been released.
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    computation.advanceTimeBy(1100, TimeUnit.MILLISECONDS);
    idle();
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
  }

  @Test
  @Config(shadows = DeviceRecorder.class)
  public void aRecorderThatFailsToStartReturnsToIdleSoTheNextTapCountsDownAgain() {
    // With the microphone busy, the recorder's start throws once the countdown ends.
    DeviceRecorder.microphoneBusy = true;
    open();
    activity.findViewById(R.id.record_progress).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // After the failed start the controls show again and no recorder is kept, so the screen is
    // back to idle.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_view).getVisibility());
    assertNull(ReflectionHelpers.getField(fragment, "mediaRecorder"));

    DeviceRecorder.microphoneBusy = false;
    // Once the microphone is free, a fresh tap must run the full countdown again and record.
    recordAfterCountdown();
  }

  @Test
  @Config(shadows = DeviceCamera.class)
  public void aCameraFailingAfterItOpensIsReleasedAndAFailedPreviewIsReported() {
    List<Integer> errors = new ArrayList<>();
    CameraManager camera = CameraManager.getInstance();
    camera.setEnabled(true);
    camera.setListener(new CameraStateListener() {
      @Override public void onOpened(boolean supported) {
        // The preview starts as soon as the camera reports it opened, so a preview failure
        // surfaces within openCamera.
        camera.startPreview(new SurfaceTexture(0), 1280, 720, null);
      }

      @Override public void onError(int error) {
        errors.add(error);
      }

      @Override public void onReleased() {
      }

      @Override public void onPreviewSize(int width, int height) {
      }
    });
    DeviceCamera.queryFails = true;
    // This open throws while the camera is queried; the camera that threw must have been released.
    camera.openCamera(true);
    assertTrue(DeviceCamera.failedQuery.isReleased());

    DeviceCamera.previewFails = true;
    camera.openCamera(true);
    // Across both opens exactly two errors reach the listener, 2 first and then 1.
    assertEquals(Arrays.asList(2, 1), errors);
  }

  @Test
  public void aFailedSpeedUpShowsTheErrorAndFinishes() {
    open();
    recordAfterCountdown();
    // The camera left no recording behind, so the speed-up fails.
    MediaFiles.getRecordedVideoFile(app).delete();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS));

    assertEquals(app.getString(R.string.video_processing_error), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    // A failed speed-up shows the processing error and finishes the screen without starting the
    // result screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void lowStorageShowsTheDialogWhichMutesTheMusicUntilItCloses() {
    // 1000 available blocks at 4096 bytes are about 4 MB, which is low enough to show the storage
    // dialog on open.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 1000);
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    open();

    NoStorageDialog dialog =
        (NoStorageDialog) activity.getSupportFragmentManager().findFragmentByTag(NoStorageDialog.TAG);
    AlertDialog shown = (AlertDialog) dialog.getDialog();
    assertTrue(shown.isShowing());
    // The music stream stays muted while the dialog shows.
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

    // The positive button closes the dialog, which unmutes the music stream.
    shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(shown.isShowing());
    assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
  }
}
