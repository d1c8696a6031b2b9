/*
 * Robolectric tests of the examples page that MainActivity shows after a tap on tab_examples. Its
 * list comes from a local server started through UploadTest.startServer and is cached through
 * WorkProject. Each row downloads its clip into the app's video_wall folder and plays it. Setup
 * makes the device look connected to Wi-Fi and registers the clip paths with ShadowMediaPlayer.
 * Each test opens activities through openExamplesPage, which records them so tearDown can leave
 * the page and destroy them, then stops any server and resets RxJavaPlugins. waitFor waits on
 * background work by letting real time pass while running the main looper in step.
 */
package com.elmevia.examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.activity.MainActivity;
import com.elmevia.activity.R;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.fragment.MoreFragment;
import com.elmevia.fragment.VideoItemViewHolder;
import com.elmevia.service.UploadTest;
import com.elmevia.standin.StandInServer;
import com.elmevia.videolist.WorkProject;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** The examples page, page 2 of MainActivity's pager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExamplesPageTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Every activity a test opened, kept for tearDown; a test that closes one itself must remove it
   * first.
   */
  private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
  /**
   * Null when no server runs; set by startServer, or directly from UploadTest.startServer with a
   * chosen folder.
   */
  private StandInServer server;

  /**
   * Makes Wi-Fi the connected, active network and gives the Wi-Fi connection an address, so the
   * page takes the Wi-Fi path; the mobile-data test overrides these settings.
   */
  @Before public void onWifi() throws Exception {
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(cm).setActiveNetworkInfo(wifi);
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wm.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 2}));
    shadowOf(wm).setConnectionInfo(info);
    // The device plays the clips once they are downloaded.
    for (int id = 1; id <= 2; id++) {
      // Registers each clip's download path as 3000 ms long with no preparation delay, so the
      // shadow player can prepare it once the file exists.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(videoFile(id).getPath())),
          new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
  }

  @After public void tearDown() {
    for (ActivityController<MainActivity> controller : opened) {
      // Leaving page 2 is what unregisters the page from the event bus.
      controller.get().findViewById(R.id.tab_home).performClick();
      // Each activity goes through pause, stop and destroy in lifecycle order.
      controller.pause().stop().destroy();
    }
    stopServer();
    // Undoes any error handler a test installed.
    RxJavaPlugins.reset();
  }

  private void startServer() throws Exception {
    server = UploadTest.startServer();
  }


  private void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /**
   * Where a row's clip lands after download: id 2 gives video_wall/2_video.mp4 under the data dir.
   * This is also the path registered with the media player in onWifi.
   */
  private File videoFile(int id) {
    return new File(new File(app.getDataDir(), "video_wall"), id + "_video.mp4");
  }

  private MainActivity openExamplesPage() {
    // setup takes the activity through create, start and resume and makes it visible; the click
    // then switches the pager to the examples page.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    opened.add(controller);
    controller.get().findViewById(R.id.tab_examples).performClick();
    return controller.get();
  }

  /**
   * Polls for up to 30 s of real time. Each round sleeps 20 ms so background threads can progress,
   * then advances the paused main looper by 20 ms so their posted results and delayed tasks run.
   * Fails with the given message once the deadline passes.
   */
  private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private static RecyclerView pager(MainActivity activity) {
    return activity.findViewById(R.id.pager);
  }

  private static int items(MainActivity activity) {
    return pager(activity).getAdapter().getItemCount();
  }

  private static View loading(MainActivity activity) {
    return activity.findViewById(R.id.loading_layout);
  }

  /** Waits until the page's load has ended, with items or with the loading layout showing. */
  private static void waitForLoad(MainActivity activity) throws InterruptedException {
    waitFor("the examples never loaded",
        () -> items(activity) > 0 || loading(activity).getVisibility() == View.VISIBLE);
  }

  @Test public void theListLoadsFromTheServerAndIsCached() throws Exception {
    startServer();
    MainActivity activity = openExamplesPage();
    waitForLoad(activity);

    // The server's list has two entries, and the saved cache names the second clip's path.
    assertEquals(2, items(activity));
    assertEquals(View.GONE, loading(activity).getVisibility());
    String cached = WorkProject.loadCache(app);
    assertNotNull(cached);
    assertTrue(cached, cached.contains("/v1/work/examples/2.mp4"));
  }

  @Test public void withTheServerDownTheCachedListShows() throws Exception {
    startServer();
    waitForLoad(openExamplesPage());
    // The server is stopped after the first load, so the list the second activity shows has to
    // come from the cache.
    stopServer();

    MainActivity activity = openExamplesPage();
    waitForLoad(activity);
    assertEquals(2, items(activity));
    assertEquals(View.GONE, loading(activity).getVisibility());
  }

  @Test public void anEmptyAnswerKeepsTheCachedListAndShowsIt() throws Exception {
    startServer();
    waitForLoad(openExamplesPage());
    String cached = WorkProject.loadCache(app);
    stopServer();
    // An examples folder that holds only an empty list.json, so the server answers the list
    // request with an empty body.
    File examples = Files.createTempDirectory("examples").toFile();
    Files.createFile(new File(examples, "list.json").toPath());
    server = UploadTest.startServer(examples);

    MainActivity activity = openExamplesPage();
    waitForLoad(activity);
    assertEquals(2, items(activity));
    // The empty answer must not overwrite the cache.
    assertEquals(cached, WorkProject.loadCache(app));
  }

  @Test public void withNeitherTheErrorShowsAndReloadLoadsOnceTheServerIsBack() throws Exception {
    // No server runs in this test, so the load fails.
    MainActivity activity = openExamplesPage();
    waitForLoad(activity);
    assertEquals(0, items(activity));
    assertEquals(View.VISIBLE, loading(activity).getVisibility());
    assertEquals(app.getString(R.string.download_error),
        ((TextView) activity.findViewById(R.id.load_text)).getText().toString());

    startServer();
    // Reload has to start a new request now that the server answers.
    activity.findViewById(R.id.reload_button).performClick();
    waitFor("the reload never showed the list", () -> items(activity) == 2);
    assertEquals(View.GONE, loading(activity).getVisibility());
  }

  @Test public void selectingAnItemDownloadsItsVideoAndPlaysIt() throws Exception {
    startServer();
    MainActivity activity = openExamplesPage();
    waitForLoad(activity);

    // Scrolling binds the second row, which starts downloading clip 2.
    pager(activity).smoothScrollToPosition(1);
    File video = videoFile(2);
    waitFor("the second clip never showed", () -> video.isFile() && player(activity, 1) != null);
    // The download must be byte for byte the server's file.
    assertArrayEquals(Files.readAllBytes(new File(StandInServer.EXAMPLES, "2.mp4").toPath()),
        Files.readAllBytes(video.toPath()));

    // The surface arrives as the device's renderer would hand it over; the clip then plays.
    TextureVideoView player = player(activity, 1);
    assertTrue(player.isPaused());
    // The surface is handed over with a 720x1280 size; once it arrives the player must leave its
    // paused state.
    player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    assertFalse(player.isPaused());

    // Its button records a reaction to that clip.
    pager(activity).findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.button_download).performClick();
    // The button starts VideoRecorderActivity with the downloaded file's URI as its data.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(VideoRecorderActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Uri.fromFile(video), next.getData());
  }

  @Test public void aClipTheServerLacksIsFetchedAgainOnTheNextVisit() throws Exception {
    // A cached list with one package, id 2, so the row shows even though the server's list request
    // fails.
    WorkProject.saveCache(app, "{\"data\":{\"packages\":[{\"id\":2,\"video_path\":"
        + "\"https://content-cdn.example/v1/work/examples/2.mp4\"}]}}");
    // No examples folder: the list and the clip both answer 404, the cached list shows.
    File examples = new File(Files.createTempDirectory("examples").toFile(), "examples");
    server = UploadTest.startServer(examples);
    MainActivity activity = openExamplesPage();
    RecyclerView list = pager(activity);
    waitFor("the row never showed", () -> list.findViewHolderForAdapterPosition(0) != null);
    VideoItemViewHolder row = (VideoItemViewHolder) list.findViewHolderForAdapterPosition(0);
    // Waits until the row's item is no longer downloading, that is, until the 404 for the clip has
    // been handled.
    waitFor("the failed download never ended", () -> !row.item.downloading);

    // Now the server has the clip. Leaving and re-entering the page must try the download again
    // rather than keep the failure.
    examples.mkdir();
    Files.copy(new File(StandInServer.EXAMPLES, "2.mp4").toPath(),
        new File(examples, "2.mp4").toPath());
    activity.findViewById(R.id.tab_home).performClick();
    activity.findViewById(R.id.tab_examples).performClick();
    waitFor("the clip was never fetched again", () -> videoFile(2).isFile());
  }

  @Test public void onMobileDataATapOnTheOverlayAsksAgainAfterNotNow() {
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    // Mobile data is active and Wi-Fi is off, so opening the page asks before it loads.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(mobile);
    ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    MainActivity activity = openExamplesPage();
    AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.action_network_not_wifi_always_show),
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // The negative button closes the question. idle runs the main-thread work that follows, which
    // leaves the main_loading overlay showing.
    asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    View overlay = activity.findViewById(R.id.main_loading);
    assertEquals(View.VISIBLE, overlay.getVisibility());

    // Tapping the overlay must build a new dialog, not reshow the old one, and that dialog carries
    // the tips_network_not_wifi message.
    overlay.performClick();
    AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(again != asked && again.isShowing());
    assertEquals(app.getString(R.string.tips_network_not_wifi),
        ((TextView) again.findViewById(android.R.id.message)).getText().toString());
  }

  @Test public void theListStaysWhenThePageMakesItsViewAgain() throws Exception {
    startServer();
    MainActivity activity = openExamplesPage();
    waitForLoad(activity);
    Fragment page = examplesPage(activity);
    // Detaching and reattaching with commitNow destroys and remakes the fragment's view at once.
    // The count is read without waitFor, so the list must survive rather than be loaded again.
    activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
    activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, items(activity));
  }

  @Test public void closingTheScreenOnTheExamplesPageEndsItsRequestAndLeavesTheEventBus()
      throws Exception {
    List<Throwable> errors = new ArrayList<>();
    // Errors RxJava cannot deliver go to this handler instead of the default one, so the test can
    // assert on them.
    RxJavaPlugins.setErrorHandler(errors::add);
    // With no server the request fails after its two-second pause, once the screen is gone.
    Fragment page = examplesPage(openExamplesPage());
    // Removed from opened so tearDown does not click on it and destroy it a second time.
    opened.remove(0).pause().stop().destroy();
    assertFalse(EventBus.getDefault().isRegistered(page));
    // Runs the clock 4 s past the close, beyond the request's 2-second pause, so its failure would
    // have happened by now.
    long end = System.currentTimeMillis() + 4000;
    waitFor("the clock stopped", () -> System.currentTimeMillis() > end);
    // Compared with an empty list so that a failure prints the errors caught.
    assertEquals(new ArrayList<>(), errors);
  }

  private static Fragment examplesPage(MainActivity activity) {
    // The page is the MoreFragment among the activity's fragments; the method returns null if
    // there is none.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof MoreFragment) {
        return fragment;
      }
    }
    return null;
  }

  /** The player view the item at the position shows, or null. */
  private static TextureVideoView player(MainActivity activity, int position) {
    // Null while the row at that position is not bound.
    RecyclerView.ViewHolder holder = pager(activity).findViewHolderForAdapterPosition(position);
    if (holder == null) {
      return null;
    }
    // The player is whichever child of container_player is a TextureVideoView.
    ViewGroup container = holder.itemView.findViewById(R.id.container_player);
    for (int i = 0; i < container.getChildCount(); i++) {
      if (container.getChildAt(i) instanceof TextureVideoView) {
        return (TextureVideoView) container.getChildAt(i);
      }
    }
    return null;
  }
}
