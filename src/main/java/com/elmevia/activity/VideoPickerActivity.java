/*
 * Lists local videos between 1 and 16 seconds in a four-column grid under a full-width header.
 * Each onResume starts a VideoQuerySubscriber query on the io scheduler unless one is still live,
 * and onPause disposes it, so the list is re-read whenever the screen returns. Results go to
 * VideoAdapter, or the empty view replaces the grid when none arrive. Creation, clicks and back
 * key releases report VideoPickerEvent actions.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.baselib.ui.GridSpacingItemDecoration;
import com.elmevia.stats.events.VideoPickerEvent;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public final class VideoPickerActivity extends AbsActivity implements View.OnClickListener {

  /**
   * Inclusive bounds in milliseconds, 16000 and 1000; VideoQuerySubscriber drops videos outside
   * them.
   */
  public static final long MAX_DURATION_MS = TimeUnit.SECONDS.toMillis(16);
  public static final long MIN_DURATION_MS = TimeUnit.SECONDS.toMillis(1);
  /**
   * Columns VideoQuerySubscriber reads from each MediaStore row.
   */
  public static final String[] PROJECTION =
      new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
          MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA,
          MediaStore.Video.Media.DATE_TAKEN };

  private VideoAdapter adapter;

  private RecyclerView recyclerView;
  private View emptyView, backView, recordView;

  private GridLayoutManager gridLayoutManager;

  private Disposable scanSubscription;

  /**
   * Any launch failure is swallowed.
   */
  public static void start(Context activity) {
    Intent intent = new Intent();
    intent.setClassName(activity.getPackageName(), VideoPickerActivity.class.getName());
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
    }
  }

  @Override protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_video_picker);

    backView = findViewById(R.id.iv_picker_back);
    recordView = findViewById(R.id.v_picker_record);
    recyclerView = findViewById(R.id.picker_recycler_view);

    backView.setOnClickListener(this);
    recordView.setOnClickListener(this);

    gridLayoutManager = new GridLayoutManager(this, 4);

    // the header row spans the whole grid
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public final int getSpanSize(int position) {
        // Position 0 takes all 4 spans, giving the header its own row; each video takes 1 span.
        return position == 0 ? 4 : 1;
      }
    });

    adapter = new VideoAdapter();

    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(ScreenUtils.dpToPx(2.5F)));

    emptyView = findViewById(R.id.empty);
    // Hidden until a query result decides between grid and empty view.
    emptyView.setVisibility(View.GONE);

    VideoPickerEvent analyticsEvent = new VideoPickerEvent();
    analyticsEvent.action = 1;
    analyticsEvent.report();
  }

  @Override public final void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_picker_back:
        VideoPickerEvent backEvent = new VideoPickerEvent();
        backEvent.action = 2;
        backEvent.report();

        onBackPressed();
        break;
      case R.id.v_picker_record:
        TutorialActivity.start(this);

        VideoPickerEvent recordEvent = new VideoPickerEvent();
        recordEvent.action = 12;
        recordEvent.report();
        break;
      default:
        break;
    }
  }

  /**
   * Reports action 3 on a back key release and still lets the superclass handle the key.
   */
  @Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      VideoPickerEvent analyticsEvent = new VideoPickerEvent();
      analyticsEvent.action = 3;
      analyticsEvent.report();
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Orders newer dateTaken first: 200 against 100 returns -1, so the item taken at 200 sorts
   * ahead; equal values return 0.
   */
  static final int compareByDateTaken(VideoItem videoItem, VideoItem videoItem2) {
    return videoItem.dateTaken == videoItem2.dateTaken ? 0
        : videoItem.dateTaken > videoItem2.dateTaken ? -1 : 1;
  }

  @Override protected final void onResume() {
    super.onResume();

    // Skips starting a second query while one is still in flight.
    if (scanSubscription == null || scanSubscription.isDisposed()) {

      scanSubscription = Single.create(new VideoQuerySubscriber(this))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe((videos, throwable) -> {

            // The callback receives either a list or a throwable; on an error videos is null, so
            // the loading indicator is hidden and the empty view shown either way.
            findViewById(R.id.pb_loading).setVisibility(View.GONE);

            if (videos == null || videos.size() <= 0) {
              if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
              }
            } else {
              if (recyclerView != null && adapter != null) {
                adapter.setItems(videos);
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
              }
            }
          });
    }
  }

  @Override protected final void onPause() {
    super.onPause();

    // Disposing drops a pending result so no view is updated after pause, and nulling lets the
    // next onResume start a fresh query.
    if (scanSubscription != null && !scanSubscription.isDisposed()) {
      scanSubscription.dispose();
      scanSubscription = null;
    }
  }
}
