/*
 * Checks VideoPickerActivity against a fake media store: an in-memory SQLite table, registered
 * under MediaStore's authority, stands in for the device's videos. Each test inserts rows through
 * the content resolver with addVideo, opens the picker, waits for its loading bar to go, and then
 * lays out the grid so view holders exist and can be read. Adapter position 0 is a header, so
 * videos start at position 1. The tests cover the one-to-sixteen-second filter, newest-first
 * order, the empty view and the intent a tap sends to the recorder.
 */
package com.elmevia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elmevia.activity.R;
import com.elmevia.activity.VideoPickerActivity;
import com.elmevia.activity.VideoRecorderActivity;
import com.elmevia.baselib.prefs.AnalyticsHelper;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerActivityTest {

  /** The device's media provider: the external video table the picker queries. */
  public static final class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
      // create(null) makes an in-memory database that lasts as long as the provider.
      db = SQLiteDatabase.create(null);
      // The column names match the MediaStore constants addVideo fills in.
      db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
          + " title TEXT, duration INTEGER, datetaken INTEGER, mime_type TEXT)");
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
      // The uri is ignored. Every query runs against the video table with the caller's projection,
      // selection and sort, so the picker's filter and ordering run as real SQL.
      return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      // The new row id is appended to the uri. If SQLite fails the insert, the id is -1.
      return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override public String getType(Uri uri) {
      return "video/mp4";
    }

    /**
     * Delete and update change nothing and report 0 rows.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
      return 0;
    }
  }

  private File dir;

  @Before public void setUp() {
    // The content resolver now routes MediaStore.AUTHORITY to DeviceMediaStore.
    Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
    dir.mkdirs();
  }

  private File addVideo(String name, long durationMs, long dateTaken) throws IOException {
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // 1 KB of zeros, so the file exists and is not empty.
      out.write(new byte[1024]);
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DATA, file.getPath());
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
    // The title is the name without ".mp4", for example "five" for "five.mp4".
    values.put(MediaStore.Video.Media.TITLE, name.replace(".mp4", ""));
    values.put(MediaStore.Video.Media.DURATION, durationMs);
    values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    RuntimeEnvironment.getApplication().getContentResolver()
        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    return file;
  }

  /** Opens the picker as Android would and waits until its background scan has shown. */
  private static VideoPickerActivity openPicker() {
    VideoPickerActivity activity = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
    long deadline = System.currentTimeMillis() + 20000;
    View loading = activity.findViewById(R.id.pb_loading);
    while (loading.getVisibility() != View.GONE) {
      // The deadline is checked on each pass, so a scan that never ends fails after 20 s.
      assertTrue("the scan never finished", System.currentTimeMillis() < deadline);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    RecyclerView grid = activity.findViewById(R.id.picker_recycler_view);
    // The grid is measured and laid out by hand so it binds view holders. Without this,
    // findViewHolderForAdapterPosition finds nothing.
    grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 1080, 1920);
    return activity;
  }

  private static String durationAt(VideoPickerActivity activity, int position) {
    RecyclerView grid = activity.findViewById(R.id.picker_recycler_view);
    // The position must be among the laid-out holders; otherwise the lookup finds no holder.
    View cell = grid.findViewHolderForAdapterPosition(position).itemView;
    return ((TextView) cell.findViewById(R.id.tv_duration_text)).getText().toString();
  }

  @Test public void onlyVideosOfOneToSixteenSecondsGetACellAfterTheHeader() throws IOException {
    // 20 s and 0.5 s fall outside the range, so only five.mp4 stays, giving a count of 2 with the
    // header.
    addVideo("long.mp4", 20000, 1000);
    addVideo("five.mp4", 5000, 2000);
    addVideo("short.mp4", 500, 3000);

    VideoPickerActivity activity = openPicker();
    RecyclerView grid = activity.findViewById(R.id.picker_recycler_view);
    assertEquals(2, grid.getAdapter().getItemCount());
    // 5000 ms is shown as "00:05".
    assertEquals("00:05", durationAt(activity, 1));
    assertEquals(View.VISIBLE, grid.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
  }

  @Test public void videosInRangeComeNewestFirst() throws IOException {
    // The newer date taken (5000 against 1000) puts b_newer first; its 12000 ms shows as "00:12".
    addVideo("a_older.mp4", 3000, 1000);
    addVideo("b_newer.mp4", 12000, 5000);

    VideoPickerActivity activity = openPicker();
    assertEquals("00:12", durationAt(activity, 1));
    assertEquals("00:03", durationAt(activity, 2));
  }

  @Test public void noVideoInRangeShowsTheEmptyView() throws IOException {
    addVideo("long.mp4", 20000, 1000);

    VideoPickerActivity activity = openPicker();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.picker_recycler_view).getVisibility());
  }

  @Test public void tappingACellOpensTheRecorderOnThatFile() throws IOException {
    File file = addVideo("clip.mp4", 8000, 1000);

    VideoPickerActivity activity = openPicker();
    RecyclerView grid = activity.findViewById(R.id.picker_recycler_view);
    // Taps the thumbnail in the first video cell, just below the header.
    grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_video_thumbnail)
        .performClick();

    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(VideoRecorderActivity.class.getName(), intent.getComponent().getClassName());
    // The recorder receives the file's own file uri as the intent data.
    assertEquals(Uri.fromFile(file), intent.getData());
    // Choosing from the picker records video source 2.
    assertEquals(2, AnalyticsHelper.getVideoSource());
  }
}
