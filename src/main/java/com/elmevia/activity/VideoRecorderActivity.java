/*
 * Hosts VideoRecorderFragment, passing it the launch video URI as a string argument when one was
 * given. On creation it lets the window extend under the system bars, shows NoStorageDialog when
 * storage is short, and reports a VideoRecorderEvent with action 1 and the current video source; a
 * back key release reports action 3.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elmevia.baselib.launch.ActivityLaunchUtils;
import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.fragment.NoStorageDialog;
import com.elmevia.fragment.VideoRecorderFragment;
import com.elmevia.stats.events.VideoRecorderEvent;

public final class VideoRecorderActivity extends AbsActivity {

  private Fragment recorderFragment;

  /**
   * Launches the recorder with a video URI, which onCreate hands to the fragment.
   */
  public static void start(Context context, Uri videoUri) {
    Intent intent = new Intent();
    intent.setClassName(context.getPackageName(), VideoRecorderActivity.class.getName());
    intent.setData(videoUri);
    ActivityLaunchUtils.tryStartActivity(context, intent);
  }

  /**
   * Launches the recorder without data, so the fragment gets an empty arguments bundle.
   */
  public static void start(Context context) {
    Intent intent = new Intent();
    intent.setClassName(context.getPackageName(), VideoRecorderActivity.class.getName());
    ActivityLaunchUtils.tryStartActivity(context, intent);
  }

  @Override protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_video_recorder_activity);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Intent intent = getIntent();

    recorderFragment = new VideoRecorderFragment();

    Bundle arguments = new Bundle();
    Uri launchUri = intent.getData();
    // Without a data URI the key is left out of the bundle entirely.
    if (launchUri != null) {
      arguments.putString("video_redorder_launch_uri", launchUri.toString());
    }
    recorderFragment.setArguments(arguments);
    transaction.add(R.id.video_recorder_content, recorderFragment);
    // commitAllowingStateLoss commits even if the activity state was already saved, accepting that
    // the transaction may be lost on restore.
    transaction.commitAllowingStateLoss();

    // let the content extend under the system bars
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    LinearLayout.LayoutParams toolBarParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            ScreenUtils.dpToPx(56.0F));
    toolBarParams.topMargin = ScreenUtils.getStatusBarHeight(this);

    // Storage is checked once per creation; the dialog does not stop the fragment from being
    // added.
    if (!NoStorageDialog.hasEnoughStorage()) {
      DialogFragment fragment = new NoStorageDialog();
      fragment.show(getSupportFragmentManager(), NoStorageDialog.TAG);
    }

    VideoRecorderEvent event = new VideoRecorderEvent();
    AnalyticsHelper.getInstance();
    // Read when the activity is created, so it reflects the source set by the launching click
    // handler, such as 2 from VideoViewHolder.
    event.source = AnalyticsHelper.getVideoSource();
    event.action = 1;
    event.report();
  }

  @Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      VideoRecorderEvent backEvent = new VideoRecorderEvent();
      AnalyticsHelper.getInstance();
      backEvent.source = AnalyticsHelper.getVideoSource();
      backEvent.action = 3;
      backEvent.report();
    }
    return super.onKeyUp(keyCode, event);
  }
}
