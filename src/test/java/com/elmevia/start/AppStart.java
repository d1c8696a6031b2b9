package com.elmevia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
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
public class AppStart {

  @Test
  public void start() throws Exception {
    // The app's servers: content-cdn.example and file-storage.example, pointed here by the
    // hosts-file setting in surefire's argLine.
    StandInServer server = new StandInServer(StandInServer.EXAMPLES, new File("target/file-storage"));
    server.start();
    try {
      run();
    } finally {
      server.stop();
    }
  }

  private void run() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(launcher, 0).activityInfo;
    launcher.setComponent(new ComponentName(info.packageName, info.name));
    List<Intent> opened = new ArrayList<>();
    opened.add(launcher);
    Activity top = null;
    for (int i = 0; i < opened.size(); i++) {
      Intent intent = opened.get(i);
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      System.out.println("opened: " + type.getSimpleName());
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      top = activity;
      long end = System.currentTimeMillis() + 60000;
      Intent next;
      do {
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(activity).getNextStartedActivity();
        // Only the launcher screen works in the background before it opens the next ones.
      } while (next == null && i == 0 && !activity.isFinishing()
          && System.currentTimeMillis() < end);
      while (next != null) {
        opened.add(next);
        next = shadowOf(activity).getNextStartedActivity();
      }
      save(activity);
    }
    System.out.println("top screen: " + top.getClass().getSimpleName());
    for (String text : texts(top.getWindow().getDecorView(), new ArrayList<>())) {
      System.out.println("  text: " + text);
    }
  }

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
    shadowOf(Looper.getMainLooper()).idle();
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/start");
    dir.mkdirs();
    File file = new File(dir, activity.getClass().getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + file.getPath());
  }
}
