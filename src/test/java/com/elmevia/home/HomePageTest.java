/*
 * Drives MainActivity under Robolectric with the bundled sample video registered in
 * ShadowMediaPlayer. The first test checks, in order: the cache-cleaning service start, the square
 * video card, fitting of the playing video, mute toggling, teardown and rebuild of the video view
 * across pause and resume, and navigation from each button, including permission prompts. The
 * second test checks that LockableViewPager ignores touches while locked. The helpers take started
 * activities from the shadow's queue, which consumes them, so each check sees the intents in the
 * order the taps produced them.
 */
package com.elmevia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.R;
import com.elmevia.activity.MainActivity;
import com.elmevia.activity.SettingActivity;
import com.elmevia.activity.TutorialActivity;
import com.elmevia.activity.VideoPickerActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.ui.LockableViewPager;
import com.elmevia.baselib.ui.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

  private static void assertOpened(MainActivity activity, Class<?> screen) {
    // getNextStartedActivity removes the intent it returns, so the next call sees the following
    // start.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
  }

  /** A tap that needs permissions asks Android for them with its request code and opens none of
   *  the app's screens, then opens the screen once they are granted. */
  private static void assertAsksThenOpens(MainActivity activity, int button, int requestCode,
      Class<?> screen) {
    activity.findViewById(button).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(requestCode, request.requestCode);
    Intent asked = shadowOf(activity).getNextStartedActivity();
    // The first tap may start nothing, or an intent with no explicit component. Either passes, as
    // long as no app screen opens.
    assertNull(asked == null ? null : asked.getComponent());
    // Granting exactly the requested permissions lets the second tap go straight to the screen.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    activity.findViewById(button).performClick();
    assertOpened(activity, screen);
  }

  @Test
  public void homePagePlaysTogglesSoundAndOpensEachScreen() {
    Application app = RuntimeEnvironment.getApplication();
    MediaFiles.prepareSampleVideo(app);
    DataSource sample = DataSource.toDataSource(MediaFiles.getSampleFile(app).getPath());
    // 5000 ms duration with a preparation delay of 0, so the shadow player prepares at once.
    ShadowMediaPlayer.addMediaInfo(sample, new ShadowMediaPlayer.MediaInfo(5000, 0));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().visible();
    MainActivity activity = controller.get();
    // idle runs work the activity posted, such as starting the service checked below.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("com.elmevia.service.cleancache",
        shadowOf(app).getNextStartedService().getAction());

    // The card squared itself and its video was prepared from the sample, muted; it plays once
    // its surface arrives, as the view's first draw brings it on a device.
    assertEquals(activity.findViewById(R.id.video_container).getWidth(),
        activity.findViewById(R.id.video_container).getHeight());
    TextureVideoView video = activity.findViewById(R.id.sample_video);
    // The player is read from a private field by reflection.
    MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
    assertEquals(sample, shadowOf(player).getDataSource());
    // A 16:9 clip is fitted inside the square card: its full width, 9/16 of its height.
    ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
    ReflectionHelpers.setField(shadowOf(player), "videoHeight", 360);
    // The listener is called by hand to stand in for the surface arriving.
    video.onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
    assertTrue(player.isPlaying());
    float[] transform = new float[9];
    video.getTransform(null).getValues(transform);
    assertEquals(1f, transform[Matrix.MSCALE_X], 0.001f);
    assertEquals(0.5625f, transform[Matrix.MSCALE_Y], 0.001f);
    TextView mute = activity.findViewById(R.id.icon_volume);
    // The sound starts muted: the icon is selected and the left volume is 0.
    assertTrue(mute.isSelected());
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

    // Each tap flips the selection, the icon text and the volume between 1 and 0.
    mute.performClick();
    assertFalse(mute.isSelected());
    assertEquals(app.getString(R.string.icon_announce), mute.getText().toString());
    assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    mute.performClick();
    assertTrue(mute.isSelected());
    assertEquals(app.getString(R.string.icon_mute), mute.getText().toString());
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

    // Leaving the screen releases the video; coming back builds it again.
    ViewGroup card = activity.findViewById(R.id.video_container);
    // Pausing removes the TextureVideoView from the card, and resuming puts one back at index 0.
    controller.pause();
    assertFalse(card.getChildAt(0) instanceof TextureVideoView);
    controller.resume();
    assertTrue(card.getChildAt(0) instanceof TextureVideoView);

    // Create uses request code 1 and records video source 1; pick uses request code 2.
    assertAsksThenOpens(activity, R.id.create_button, 1, VideoRecorderActivity.class);
    assertEquals(1, AnalyticsHelper.getVideoSource());
    assertAsksThenOpens(activity, R.id.pick_button, 2, VideoPickerActivity.class);

    activity.findViewById(R.id.setting_btn).performClick();
    assertOpened(activity, SettingActivity.class);
    activity.findViewById(R.id.tutorial_button).performClick();
    assertOpened(activity, TutorialActivity.class);
  }

  @Test
  public void thePagerLockedForAWhileSwipesAgainOnceUnlocked() {
    Application app = RuntimeEnvironment.getApplication();
    MediaFiles.prepareSampleVideo(app);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaFiles.getSampleFile(app).getPath()),
        new ShadowMediaPlayer.MediaInfo(5000, 0));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
        .setup().visible().get();
    LockableViewPager pager = activity.findViewById(R.id.main_pager);
    // A single ACTION_DOWN at (10, 10).
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    pager.lock(true);
    // While locked, the pager does not consume the touch.
    assertFalse(pager.onTouchEvent(down));
    pager.lock(false);
    assertTrue(pager.onTouchEvent(down));
  }
}
