/*
 * Shows a square card that plays a looping video, muted at first, along with a preview image read
 * from a stored path and buttons that open the picker, recorder, settings and tutorial screens.
 * Playback follows the visible flag set by onPageSelected. Selecting position 1 arms a one-second
 * timer that resumes a paused video, and any other position releases the video view and removes it
 * from the card. onPause releases the view too. startTimer rebuilds it through setupVideo when the
 * field is null, and onReady starts playback only while the fragment is resumed.
 */
package com.elmevia.fragment;

import android.arch.lifecycle.Lifecycle;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmevia.R;
import com.elmevia.activity.MainActivity;
import com.elmevia.activity.PageSelectedListener;
import com.elmevia.activity.SettingActivity;
import com.elmevia.activity.TutorialActivity;
import com.elmevia.activity.VideoPickerActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.ui.IconFontTextView;
import com.elmevia.baselib.ui.ReadyCallback;
import com.elmevia.baselib.ui.ScaleType;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.report.action.ActionReport;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MainFragment extends Fragment implements View.OnClickListener, PageSelectedListener, ReadyCallback {

  private View rootView;

  private IconFontTextView muteButton;

  private ImageView previewImage;

  private TextureVideoView videoView;

  private MainActivity activity;

  private View pickerButton;

  /**
   * True only after onPageSelected(1) and false after any other position; setupVideo and onResume
   * start playback only while it is set.
   */
  private boolean visible;

  /**
   * The pending restart timer. Both startTimer and stopVideo dispose it first, so at most one
   * timer is live at a time.
   */
  private Disposable timerDisposable;

  CardView cardView;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    rootView = View.inflate(getActivity(), R.layout.fragment_photo_grid, null);

    // Throws ClassCastException if the hosting activity is not a MainActivity.
    activity = MainActivity.class.cast(getActivity());

    activity.countPageView();

    muteButton = rootView.findViewById(R.id.icon_volume);
    // Selected means muted. setupVideo copies this state into the player, so each new video view
    // starts muted until the button is toggled.
    muteButton.setSelected(true);
    muteButton.setOnClickListener(this);
    rootView.findViewById(R.id.create_button).setOnClickListener(this);
    rootView.findViewById(R.id.setting_btn).setOnClickListener(this);
    rootView.findViewById(R.id.tutorial_button).setOnClickListener(this);

    pickerButton = rootView.findViewById(R.id.pick_button);
    pickerButton.setOnClickListener(this);

    previewImage = rootView.findViewById(R.id.preview_image);

    videoView = rootView.findViewById(R.id.sample_video);
    videoView.setCallback(this);

    AnalyticsHelper.getInstance();

    // The path is read on the calling thread, while the existence check and decode run on the io
    // scheduler. A missing file makes the Maybe empty, so toSingle fails with
    // NoSuchElementException. A null bitmap from decodeFile fails the map with a
    // NullPointerException. Either way the error branch below prints the error and leaves the
    // image unset.
    Single.just(AnalyticsHelper.getPreviewImagePath())
        .filter(p -> new File(p).exists())
        .map(BitmapFactory::decodeFile)
        .toSingle()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((bitmap, e) -> {
          if (e != null) {
            e.printStackTrace();
            return;
          }
          previewImage.setImageBitmap(bitmap);
        });

    cardView = rootView.findViewById(R.id.video_container);
    // The card's width is known only after layout. The listener removes itself so it runs once,
    // then sets the height equal to the width to make the card square (a 1080 px wide card gets a
    // height of 1080 px) and only then sets up the video.
    cardView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        cardView.getViewTreeObserver().removeOnPreDrawListener(this);
        LinearLayout.LayoutParams p = LinearLayout.LayoutParams.class.cast(cardView.getLayoutParams());
        p.height = cardView.getWidth();
        cardView.setLayoutParams(p);
        setupVideo();
        return true;
      }
    });

    return rootView;
  }

  /**
   * Reuses the view inflated from the layout, or creates one after stopVideo has nulled the field.
   * Any exception, for example from setDataSource, is printed and swallowed, which leaves the
   * player unstarted.
   */
  final void setupVideo() {
    try {
      if (videoView == null) {
        videoView = new TextureVideoView(getActivity());
        // The view fills the card. Index 0 keeps it beneath the card's other children.
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cardView.addView(videoView, 0, llp);
      }
      videoView.setScaleType(ScaleType.CENTER_INSIDE);
      videoView.setDataSource(MediaFiles.getMainOrSampleFile(getActivity()).getPath());
      videoView.setLooping(true);
      videoView.setListener(null);
      videoView.setMuted(muteButton.isSelected());
      // When the page is not visible the player is prepared but not started here; startTimer or
      // onReady can start it later.
      if (visible) {
        videoView.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (visible) {
      startTimer();
    }
  }

  /**
   * Replaces any pending timer, rebuilds the player if stopVideo released it, and one second later
   * on the main thread starts the player if it is paused. stopVideo disposes this timer before
   * nulling videoView, so the callback does not run after that.
   */
  private void startTimer() {
    if (timerDisposable != null && !timerDisposable.isDisposed()) {
      timerDisposable.dispose();
      timerDisposable = null;
    }
    if (videoView == null) {
      setupVideo();
    }
    timerDisposable = Completable.timer(1, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          if (videoView.isPaused()) {
            videoView.start();
          }
        });
  }

  /**
   * Releases and removes the player so the next startTimer or setupVideo builds a fresh one. The
   * view inflated from the layout is also removed the first time this runs.
   */
  private void stopVideo() {
    if (timerDisposable != null && !timerDisposable.isDisposed()) {
      timerDisposable.dispose();
      timerDisposable = null;
    }
    // Null after an earlier stop, so repeated calls from onPause and onPageSelected do nothing the
    // second time.
    if (videoView != null) {
      videoView.release();
      cardView.removeView(videoView);
      videoView = null;
    }
  }

  @Override public void onPause() {
    super.onPause();
    stopVideo();
  }

  @Override public void onClick(View view) {
    ActionReport logger;
    switch (view.getId()) {
      case R.id.pick_button:
        // Returns without launching or reporting when checkPermissions(2) is false.
        if (!activity.checkPermissions(2)) {
          return;
        }
        VideoPickerActivity.start(getActivity());
        logger = new ActionReport();
        logger.setAction((byte) 12);
        logger.report();
        break;
      case R.id.icon_volume:
        // While the player is released (page not visible) the click changes nothing, so the button
        // state and the player can't drift apart.
        if (videoView != null) {
          if (view.isSelected()) {
            videoView.setMuted(false);
            view.setSelected(false);
            muteButton.setText(R.string.icon_announce);
          } else {
            videoView.setMuted(true);
            view.setSelected(true);
            muteButton.setText(R.string.icon_mute);
          }
        }
        break;
      case R.id.create_button:
        AnalyticsHelper.getInstance();
        // Runs before the permission check, so the record source is set even when the recorder is
        // not launched.
        AnalyticsHelper.setRecordFrom(1);
        if (!activity.checkPermissions(1)) {
          return;
        }
        VideoRecorderActivity.start(getActivity());
        logger = new ActionReport();
        logger.setAction((byte) 11)
            .setSource(MainActivity.getLaunchSource())
            .report();
        break;
      case R.id.setting_btn:
        SettingActivity.start(getActivity());
        break;
      case R.id.tutorial_button:
        new ActionReport().setAction((byte) 13).report();
        TutorialActivity.start(getActivity());
        break;
      default:
        break;
    }
  }

  @Override public final void onReady() {
    // A ready callback that arrives while the fragment is not resumed is ignored; playback then
    // waits for the timer.
    if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
      videoView.start();
    }
  }

  @Override public final void onPageSelected(int position) {
    if (position == 1) {
      visible = true;
      // The selection can arrive before the fragment is attached. In that case only the flag
      // changes, and onResume starts the timer later when it is set.
      if (getActivity() != null) {
        startTimer();
      }
    } else {
      visible = false;
      if (getActivity() != null) {
        stopVideo();
      }
    }
  }
}
