/*
 * Shows a vertical pager of example items loaded as JSON, plus loading, error and no-network
 * states and a dialog warning about mobile data. loadExamples fetches off the main thread, saves a
 * changed body as the cache, and falls back to the cache on failure. It then parses the JSON into
 * examplesData and marks each package whose video file already exists. onPageSelected(2) hands
 * examplesData to the adapter once and clears it, using the flags loadFailed, hasCachedData and
 * resumedVisible to decide which state to show. Sticky UserStateEvent and PageCountEvent share the
 * network choice and the furthest page reached, and the fragment is registered on EventBus only
 * while selected.
 */
package com.elmevia.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.elmevia.R;
import com.elmevia.activity.LoadingClickEvent;
import com.elmevia.activity.MainActivity;
import com.elmevia.activity.PageSelectedListener;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.common.AppContext;
import cmcm.infoc.util.NetworkUtils;
import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.videolist.SelectionEvent;
import com.elmevia.videolist.WorkProject;
import com.elmevia.http.HttpClientManager;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MoreFragment extends Fragment
    implements RecyclerViewPager.OnPageChangedListener, PageSelectedListener {

  private View rootView;

  private RecyclerViewPager pager;

  private View loadingView;

  PhotoGridAdapter adapter;

  private ImageView loadingIcon;

  private TextView loadingText;

  /**
   * Set by onPageSelected(2) and cleared by any other position. It gates the progress display,
   * reselection in onResume, loading-button clicks, and whether a finished load re-runs
   * onPageSelected(2).
   */
  private boolean resumedVisible;

  /**
   * True after a load ended with neither a usable body nor a cache, so the next onPageSelected(2)
   * shows the error state.
   */
  private boolean loadFailed;

  private boolean mobileDataDialogShown;

  LinearLayoutManager layoutManager;

  private MainActivity activity;

  /**
   * Parsed examples waiting to be handed to the adapter. onPageSelected(2) consumes them and nulls
   * the field, so each load is applied at most once.
   */
  private WorkProject examplesData;

  private Disposable loadDisposable;

  /**
   * Set when a fetched body differs from the cache or AnalyticsHelper reports new examples. It is
   * consumed when a load finishes while the page is not shown.
   */
  private boolean hasNewExamples;

  /**
   * Only the first onCreateView starts a load; later views reuse the adapter's project or wait for
   * reloadExamples.
   */
  private boolean examplesRequested;

  /**
   * True once a load produced usable JSON, whether from the network or the cache.
   */
  private boolean hasCachedData;

  /**
   * The furthest pager position reached; it only grows. Visiting positions 3 and then 1 posts
   * counts 3 and 3.
   */
  int maxPosition = 0;

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup group,
      Bundle bundle) {

    rootView = View.inflate(getActivity(), R.layout.fragment_more, null);

    activity = MainActivity.class.cast(getActivity());

    UserStateEvent e = new UserStateEvent();
    // Starts each creation with isVipUser false; isPurchased is true only when a network is
    // connected and it is Wi-Fi.
    e.isPurchased = NetworkUtils.isNetworkConnected(getActivity())
        && NetworkUtils.isWifiConnected(activity);
    e.isVipUser = false;
    EventBus.getDefault().postSticky(e);

    pager = rootView.findViewById(R.id.pager);
    PhotoGridAdapter previous = adapter;
    adapter = new PhotoGridAdapter();
    // A view made again keeps showing the examples its previous adapter was handed.
    if (previous != null) {
      adapter.project = previous.project;
    }
    layoutManager = new LinearLayoutManager(getActivity());
    pager.setAdapter(adapter);
    pager.setLayoutManager(layoutManager);
    pager.addOnPageChangedListener(this);

    pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The selection changes only once scrolling settles on a different fully visible item.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          int position = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (position != adapter.getCurrentPosition()) {
            // Uses the same bookkeeping as OnPageChanged. For example, settling on 4 with a
            // maximum of 2 posts 4 and selects 4.
            maxPosition = Math.max(maxPosition, position);
            PageCountEvent pageEvent = new PageCountEvent();
            pageEvent.count = maxPosition;
            EventBus.getDefault().postSticky(pageEvent);
            adapter.selectPosition(position);
          }
        }
      }
    });

    loadingView = rootView.findViewById(R.id.loading_layout);
    loadingIcon = loadingView.findViewById(R.id.load_icon);
    loadingView.setVisibility(View.GONE);
    loadingText = loadingView.findViewById(R.id.load_text);
    loadingView.findViewById(R.id.reload_button).setOnClickListener(new MoreClickListener(this));
    if (!examplesRequested) {
      examplesRequested = true;
      loadExamples();
    }

    activity.countPageView();

    return rootView;
  }

  final void reloadExamples() {
    loadExamples();
  }

  @Override public final void onResume() {
    super.onResume();
    if (resumedVisible) {
      // Reapplies the current selection after onPause stopped every item through stopAll.
      adapter.selectPosition(adapter.getCurrentPosition());
    }
  }

  @Override
  public final void onPageSelected(int position) {
    // States are checked in order: failed load shows the error view, no network shows the offline
    // view, no cache shows progress, and cached data hides the loading view. loading is true only
    // for the first two.
    if (position == 2) {
      resumedVisible = true;
      boolean loading = false;
      if (activity != null) {
        if (loadFailed) {
          activity.setLoadingVisible(true);
          showErrorState();
          loading = true;
        } else if (!NetworkUtils.isNetworkConnected(getActivity())) {
          activity.setLoadingVisible(true);
          showEmptyState();
          loading = true;
        } else if (!hasCachedData) {
          activity.showProgress(true);
          loading = false;
        } else if (hasCachedData) {
          activity.setLoadingVisible(false);
        }
        UserStateEvent e = EventBus.getDefault().getStickyEvent(UserStateEvent.class);
        boolean isVip = e != null && e.isVipUser;
        // The mobile-data dialog appears at most once per page visit; mobileDataDialogShown is
        // cleared when the page is left.
        if (!NetworkUtils.isWifiConnected(getActivity())
            && !mobileDataDialogShown && NetworkUtils.isOnlyMobileNetwork(getActivity()) && !isVip) {
          showMobileDataDialog();
        } else {
          if (examplesData != null) {
            final PhotoGridAdapter targetAdapter = this.adapter;
            final WorkProject project = examplesData;
            // With no subscribeOn, the action runs synchronously on this thread during subscribe,
            // so the project is set before selectPosition(0) below.
            Completable.fromAction(() -> targetAdapter.setProject(project))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
            this.adapter.selectPosition(0);
            examplesData = null;
          } else {
            // With nothing new to hand over, the adapter keeps its project and only makes sure
            // something is selected.
            this.adapter.ensureSelection();
          }
          // The tutorial overlay is shown only outside the error and offline states, with cached
          // data and at least one item in the adapter.
          if (!loading && hasCachedData && this.adapter.getItemCount() > 0) {
            activity.showTutorialOverlay();
          }
        }
        activity.setBottomBarVisible(false);
      }
      // EventBus throws if the same subscriber registers twice, so registration is checked. It
      // lasts only while the page is selected, so download and loading-button events are ignored
      // otherwise.
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this);
      }
    } else {
      mobileDataDialogShown = false;
      resumedVisible = false;
      if (activity != null) {
        activity.showProgress(false);
        adapter.stopAll();
      }
      if (EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().unregister(this);
      }
    }
  }

  @Override public final void onPause() {
    super.onPause();
    adapter.stopAll();
  }

  @Override public final void onDestroy() {
    super.onDestroy();
    if (loadDisposable != null) {
      loadDisposable.dispose();
    }
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  /**
   * Disposes any load still in flight so that only the latest result is applied. When offline it
   * returns without touching the state flags; the offline view comes from onPageSelected or the
   * loading-button handler.
   */
  private void loadExamples() {
    if (loadDisposable != null && !loadDisposable.isDisposed()) {
      loadDisposable.dispose();
      loadDisposable = null;
    }

    if (!NetworkUtils.isNetworkConnected(getActivity())) {
      return;
    }

    if (resumedVisible) {
      activity.showProgress(true);
    }

    // The URL emitted by just is ignored, and fetchExamples builds its own request. The timeout
    // fails the chain after 10 seconds, which sends it to the cache fallback in the subscriber.
    loadDisposable =
        Single.just("https://content-cdn.example/v1/work/examples")
            .flatMap(url -> fetchExamples())
            .delay(0L, TimeUnit.SECONDS)
            .timeout(10, TimeUnit.SECONDS)
            .map(response -> {
              String json;
              // When the status is 200, a body that is non-empty and differs from the cached copy
              // replaces the cache and flags new examples. Otherwise the cached JSON is used.
              if (response != null && response.code() == 200) {
                // Reads the whole body into memory.
                json = response.body().string();
                if (!TextUtils.isEmpty(json)
                    && !json.equals(WorkProject.loadCache(getActivity()))) {
                  hasNewExamples = true;
                  WorkProject.saveCache(getActivity(), json);
                }
              } else {
                json = WorkProject.loadCache(getActivity());
              }
              if (response != null) {
                // fetchExamples returns the response open, so it is closed here once its body has
                // been read.
                response.close();
              }
              return json;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((json, e) -> {
              // A failed request, the timeout included, or an empty body falls back to the cached
              // JSON; with no cache there is no usable data, so the next selection shows the error
              // state.
              if ((e != null || TextUtils.isEmpty(json))
                  && TextUtils.isEmpty(json = WorkProject.loadCache(getActivity()))) {
                showErrorState();
                loadFailed = true;
                hasCachedData = false;
              } else {
                // From here on the JSON is non-empty and comes either from the network or from the
                // cache.
                hasCachedData = true;
                loadingView.setVisibility(View.GONE);
                loadFailed = false;
                // When this fetch brought nothing new, the flag persisted in AnalyticsHelper
                // decides instead.
                if (!hasNewExamples) {
                  AnalyticsHelper.getInstance();
                  hasNewExamples = AnalyticsHelper.hasNewExamples();
                }
                // A load that finishes while the page is hidden moves the flag into
                // AnalyticsHelper and shows the bottom bar, then clears the local flag.
                if (!resumedVisible && hasNewExamples) {
                  hasNewExamples = false;
                  activity.setBottomBarVisible(true);
                  AnalyticsHelper.getInstance();
                  AnalyticsHelper.setHasNewExamples(true);
                }
                examplesData = new Gson().fromJson(json, WorkProject.class);
                for (SelectionEvent event : examplesData.response.packages) {
                  // cached records whether each package's video file already exists on disk.
                  event.cached = event.getVideoFile(AppContext.getContext()).exists();
                }
                // When the page is on screen, the new data is applied at once by re-running the
                // selection logic.
                if (resumedVisible) {
                  activity.setLoadingVisible(false);
                  onPageSelected(2);
                }
              }
            });
  }

  /**
   * Executes the request synchronously on the calling thread, which is the io scheduler through
   * loadExamples. A failure is held for two seconds and then emitted as the error.
   */
  static final SingleSource<Response> fetchExamples()
          throws Exception {
    OkHttpClient client = HttpClientManager.getInstance().getClient();
    Request request = new Request.Builder().url("https://content-cdn.example/v1/work/examples").build();
    try {
      return Single.just(client.newCall(request).execute());
    } catch (Exception e) {
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException disposed) {
        // A disposed load interrupts the pause; its error then goes nowhere instead of crashing.
      }
      return Single.error(e);
    }
  }

  @Override
  public final void OnPageChanged(int oldPosition, int position) {
    maxPosition = Math.max(maxPosition, position);
    PageCountEvent event = new PageCountEvent();
    event.count = maxPosition;
    EventBus.getDefault().postSticky(event);
    adapter.selectPosition(position);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onVideoDownloadedEvent(ItemSelectedEvent e) {
    // Lets the adapter refresh the item carried by the event if it still shows it.
    adapter.refreshIfPresent(e.item);
  }

  private void showMobileDataDialog() {
    // The flag is set first, so the onPageSelected(2) re-runs triggered from the dialog callbacks
    // skip the dialog.
    mobileDataDialogShown = true;
    new AlertDialog
        .Builder(getActivity())
        .setMessage(R.string.tips_network_not_wifi)
        .setNegativeButton(R.string.action_network_not_wifi_always_show, new MoreDialogOkListener(this))
        .setPositiveButton(R.string.action_network_not_wifi_update, new MoreDialogCancelListener(this))
        .create().show();
  }

  /**
   * Posts isVipUser false and re-runs the selection. mobileDataDialogShown is still true, so the
   * data is handed over without asking again, and then the loading overlay is shown.
   */
  final void onMobileDataDeclined() {
    UserStateEvent e = new UserStateEvent();
    e.isPurchased = NetworkUtils.isWifiConnected(getActivity());
    e.isVipUser = false;
    EventBus.getDefault().postSticky(e);
    onPageSelected(2);
    activity.setLoadingVisible(true);
  }

  /**
   * Posts isVipUser true, which stops later mobile-data checks from showing the dialog. It then
   * re-runs the selection when a cache exists, or fetches when none does.
   */
  final void onMobileDataAllowed() {
    activity.showTutorialOverlay();
    UserStateEvent e = new UserStateEvent();
    e.isPurchased = NetworkUtils.isWifiConnected(getActivity());
    e.isVipUser = true;
    EventBus.getDefault().postSticky(e);
    if (hasCachedData) {
      onPageSelected(2);
    } else {
      loadExamples();
    }
  }

  private void showErrorState() {
    // The error icon is sized 100 by 100 dp; the offline state uses 150 by 140 dp.
    loadingIcon.setImageDrawable(ResourcesCompat
        .getDrawable(getResources(), R.drawable.icon_download_error, null));
    if (loadingIcon.getLayoutParams() != null) {
      ViewGroup.LayoutParams p = ViewGroup.LayoutParams.class.cast(loadingIcon.getLayoutParams());
      p.width = ScreenUtils.dpToPx(100.0F);
      p.height = ScreenUtils.dpToPx(100.0F);
    }
    loadingText.setText(R.string.download_error);
    loadingView.setVisibility(View.VISIBLE);
    if (resumedVisible) {
      activity.setLoadingVisible(true);
    }
  }

  private void showEmptyState() {
    loadingIcon.setImageDrawable(ResourcesCompat
        .getDrawable(getResources(), R.drawable.img_nonetwork, null));
    if (loadingIcon.getLayoutParams() != null) {
      ViewGroup.LayoutParams p = ViewGroup.LayoutParams.class.cast(loadingIcon.getLayoutParams());
      p.width = ScreenUtils.dpToPx(150.0F);
      p.height = ScreenUtils.dpToPx(140.0F);
    }
    loadingText.setText(R.string.network_error);
    loadingView.setVisibility(View.VISIBLE);
    if (resumedVisible) {
      activity.setLoadingVisible(true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onLoadingBtnClickEvent(LoadingClickEvent e) {
    // Clicks are ignored unless the page is selected. On a mobile-only network without isVipUser
    // the dialog is shown every time; otherwise it reloads when connected and shows the offline
    // view when not.
    if (!resumedVisible) {
      return;
    }
    UserStateEvent s = EventBus.getDefault().getStickyEvent(UserStateEvent.class);
    boolean isVip = s == null ? false : s.isVipUser;
    if (NetworkUtils.isOnlyMobileNetwork(getActivity())
        && NetworkUtils.isOnlyMobileNetwork(getActivity()) && !isVip) {
      showMobileDataDialog();
    } else if (NetworkUtils.isNetworkConnected(getActivity())) {
      loadExamples();
    } else {
      showEmptyState();
    }
  }
}
