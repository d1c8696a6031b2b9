package com.elmevia.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elmevia.baselib.ui.LockableViewPager;
import com.elmevia.fragment.ItemClickEvent;
import com.elmevia.service.BackgroundService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a pager with the home page (page 1, MainFragment) and the examples page
 * (page 2, MoreFragment), a bottom bar to switch between them, and the loading and tutorial
 * overlays the examples page shows.
 */
public final class MainActivity extends AbsActivity implements View.OnClickListener {
  /** Request 1 creates a recording, request 2 picks a video. */
  private static final String[][] PERMISSIONS = {
      {},
      {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
          Manifest.permission.WRITE_EXTERNAL_STORAGE},
      {Manifest.permission.READ_EXTERNAL_STORAGE},
  };

  /** 1 when the launcher started the app, 2 when another screen came back to this one. */
  private static int launchSource;

  private LockableViewPager pager;
  private MainPagerAdapter adapter;
  private View examplesBadge;
  private View loadingView;
  private View progressView;
  private View tutorialOverlay;
  private int pageViewCount;

  public static int getLaunchSource() {
    return launchSource;
  }

  @Override protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // The field is static, so it holds the value of the last MainActivity created. A restart
    // through getIntent() keeps the launcher's action, so it stays 1.
    launchSource = Intent.ACTION_MAIN.equals(getIntent().getAction()) ? 1 : 2;

    examplesBadge = findViewById(R.id.examples_badge);
    loadingView = findViewById(R.id.main_loading);
    // A tap on the examples page's overlay: MoreFragment retries, or asks about mobile data.
    loadingView.setOnClickListener(v -> EventBus.getDefault().post(new LoadingClickEvent()));
    progressView = findViewById(R.id.main_progress);
    tutorialOverlay = findViewById(R.id.tutorial_overlay);
    tutorialOverlay.setOnTouchListener(new MainTouchListener(this));
    findViewById(R.id.tab_home).setOnClickListener(this);
    findViewById(R.id.tab_examples).setOnClickListener(this);

    pager = findViewById(R.id.main_pager);
    adapter = new MainPagerAdapter(getSupportFragmentManager());
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        // The pages count from 1.
        adapter.dispatchPageSelected(position + 1);
      }
    });
    // A pager does not report the page it opens on.
    adapter.dispatchPageSelected(1);
    // Runs on every creation, including the restart after permissions are granted.
    BackgroundService.startCleanCache(this);
  }

  @Override protected void onStart() {
    super.onStart();
    // Registered only while started. A sticky ItemClickEvent posted while stopped is delivered at
    // the next register.
    EventBus.getDefault().register(this);
  }

  @Override protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /** A downloaded example's button: record a reaction to that example. */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public final void onItemClick(ItemClickEvent event) {
    // Removed first, so the next onStart does not deliver it again and start a second recording.
    EventBus.getDefault().removeStickyEvent(event);
    VideoRecorderActivity.start(this, Uri.fromFile(event.item.getVideoFile(this)));
  }

  @Override public final void onClick(View v) {
    // Pager positions count from 0. The examples tab selects position 1 and any other tab selects
    // the home page.
    pager.setCurrentItem(v.getId() == R.id.tab_examples ? 1 : 0);
  }

  /** Counts the pages that have shown their views. */
  public final void countPageView() {
    pageViewCount++;
  }

  /**
   * Asks for the runtime permissions that the request needs; false until all are granted.
   */
  public final boolean checkPermissions(int requestCode) {
    List<String> missing = new ArrayList<>();
    // The request code indexes PERMISSIONS. Code 0 lists nothing and always returns true, and a
    // code above 2 throws ArrayIndexOutOfBoundsException.
    for (String permission : PERMISSIONS[requestCode]) {
      if (ContextCompat.checkSelfPermission(this, permission)
          != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      return true;
    }
    // Only the missing permissions are asked for. The answer arrives in onRequestPermissionsResult
    // with the same request code.
    ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    return false;
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // MainActivityConsumer handles the code in a later main-thread message, not inside this
    // callback.
    Single.just(requestCode).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new MainActivityConsumer(this));
  }

  /** Restarts the screen once every permission the app asks for is granted. */
  final void restartIfPermitted() {
    // Checks every request's permissions, not only the one just answered. Any one still denied
    // leaves the screen as it is.
    for (String[] request : PERMISSIONS) {
      for (String permission : request) {
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {
          return;
        }
      }
    }
    // A new screen, not recreate(): the pager adapter's own pages are the ones it shows.
    finish();
    // The same intent is reused, so the new screen computes launchSource from the same action.
    startActivity(getIntent());
  }

  /** The examples page's state is decided: its overlay shows or hides, the spinner ends. */
  public final void setLoadingVisible(boolean visible) {
    loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    progressView.setVisibility(View.GONE);
  }

  public final void showProgress(boolean visible) {
    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /** Shows or hides the bottom bar's mark of new examples. */
  public final void setBottomBarVisible(boolean visible) {
    examplesBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public final void showTutorialOverlay() {
    tutorialOverlay.setVisibility(View.VISIBLE);
  }

  /** Hides the tutorial overlay; true when it was showing, so the touch is consumed. */
  final boolean dismissTutorialOverlay() {
    if (tutorialOverlay.getVisibility() != View.VISIBLE) {
      return false;
    }
    tutorialOverlay.setVisibility(View.GONE);
    return true;
  }
}
