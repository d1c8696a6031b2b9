package com.elmevia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.ffmpeg.FFmpegServiceTest;
import com.elmevia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric: sends the launcher intent, runs the main looper until
 * the next screens open, prints each activity that opened and the texts the top screen shows, and
 * writes a PNG of each screen into target/start/. The stand-in server answers for the app's
 * servers. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

  @Test
  public void start() throws Exception {
    // The app's servers: content-cdn.example and file-storage.example, pointed here by the
    // hosts-file setting in surefire's argLine.
    StandInServer server = new StandInServer(StandInServer.EXAMPLES, new File("target/file-storage"));
    // Registered before any screen starts, so the app's first reads of the sample find a frame and
    // a duration.
    registerSample(MediaFiles.getSampleFile(RuntimeEnvironment.getApplication()));
    // The cloud video: CloudConfig's local setting points at a clip the file storage server
    // holds; the device is on Wi-Fi, where the launch downloads it for the next launch.
    File cloud = new File(server.getStorageDir(), "cloud/video.mp4");
    cloud.getParentFile().mkdirs();
    // target/file-storage can hold a copy from an earlier run, which this replaces.
    Files.copy(new File(StandInServer.EXAMPLES, "1.mp4").toPath(), cloud.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    AnalyticsHelper.putString("cloud_video_url", "https://file-storage.example/cloud/video.mp4");
    Application app = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    server.start();
    try {
      run();
      runStartedServices(app);
    } finally {
      server.stop();
    }
  }

  private void run() throws Exception {
    // setPackage limits the match to this app; the resolved class is then set explicitly so that
    // buildActivity gets a component.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(launcher, 0).activityInfo;
    launcher.setComponent(new ComponentName(info.packageName, info.name));
    List<Intent> opened = new ArrayList<>();
    opened.add(launcher);
    Activity top = null;
    // opened grows inside the loop, so the screens each screen starts are built in turn, in the
    // order found.
    for (int i = 0; i < opened.size(); i++) {
      Intent intent = opened.get(i);
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("opened: " + type.getSimpleName());
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      top = activity;
      long end = System.currentTimeMillis() + 60000;
      Intent next;
      // Every screen gets at least one idle(). Only the first is polled, for up to 60 s and
      // without sleeping, while it neither starts a screen nor finishes.
      do {
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(activity).getNextStartedActivity();
        // Only the launcher screen works in the background before it opens the next ones.
      } while (next == null && i == 0 && !activity.isFinishing()
          && System.currentTimeMillis() < end);
      // Robolectric hands them back latest first; they open, and stack, in start order.
      List<Intent> started = new ArrayList<>();
      while (next != null) {
        started.add(0, next);
        next = shadowOf(activity).getNextStartedActivity();
      }
      opened.addAll(started);
      save(activity);
    }
    System.out.println("top screen: " + top.getClass().getSimpleName());
    for (String text : texts(top.getWindow().getDecorView(), new ArrayList<>())) {
      System.out.println("  text: " + text);
    }
  }

  /** Runs the services the screens started, as Android would, until their work is done. */
  private static void runStartedServices(Application app) throws Exception {
    // Services that a service starts come from the same queue, so they run too. Each IntentService
    // only queues its work, hence the wait below.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends Service> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      System.out.println("started service: " + type.getSimpleName() + " " + intent.getAction());
      Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
    File tmp = MediaFiles.getTmpDefaultFile(app);
    long end = System.currentTimeMillis() + 60000;
    // Waits up to 60 s for the download's tmp_video_url mark; a launch that sets none waits the
    // full time.
    while (AnalyticsHelper.getString("tmp_video_url", "").isEmpty()
        && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    if (tmp.isFile()) {
      System.out.println("downloaded for the next launch: " + tmp.getName() + ", " + tmp.length()
          + " bytes");
    }
  }

  /**
   * Registers the sample video with the media shadows as a device would decode it: its first frame
   * and its duration, read by Debian's ffmpeg from the raw resource the app copies.
   */
  private static void registerSample(File sample) throws Exception {
    String raw = "src/main/res/raw/sample_video.mp4";
    File frame = new File("target/start/sample_frame.png");
    frame.getParentFile().mkdirs();
    // Needs ffmpeg and ffprobe on the PATH. ffprobe prints seconds, so 12.345 becomes 12345 ms,
    // and the cast drops any fraction of a millisecond.
    FFmpegServiceTest.run("ffmpeg", "-y", "-v", "error", "-i", raw, "-frames:v", "1", frame.getPath());
    int ms = (int) (1000 * Double.parseDouble(FFmpegServiceTest.run("ffprobe", "-v", "error",
        "-show_entries", "format=duration", "-of", "csv=p=0", raw)));
    DataSource source = DataSource.toDataSource(sample.getPath());
    ShadowMediaMetadataRetriever.addFrame(source, 1, BitmapFactory.decodeFile(frame.getPath()));
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
        String.valueOf(ms));
    // The duration in ms and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
  }

  /**
   * Works depth first. A view that is not VISIBLE hides its whole subtree, and empty texts are
   * left out.
   */
  private static List<String> texts(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) {
      return out;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
    return out;
  }

  private static void save(Activity activity) throws Exception {
    View root = activity.getWindow().getDecorView();
    // idle() lets a pending layout run. A screen still 0 wide or 0 high is skipped, since
    // createBitmap rejects a zero size.
    shadowOf(Looper.getMainLooper()).idle();
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/start");
    dir.mkdirs();
    // Named by class, so a screen opened twice keeps only its last image.
    File file = new File(dir, activity.getClass().getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + file.getPath());
  }
}
