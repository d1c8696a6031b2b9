/*
 * Reads every external video row from MediaStore, keeps those lasting 1000 to 16000 ms whose path
 * is not a directory, builds a VideoItem for each and emits the list sorted newest first. A null
 * cursor yields an empty list. An exception thrown outside the per-item try still closes the
 * cursor and reaches the emitter as an error.
 */
package com.elmevia.activity;

import android.database.Cursor;
import android.provider.MediaStore;

import com.elmevia.baselib.launch.MediaFiles;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class VideoQuerySubscriber implements SingleOnSubscribe<List<VideoItem>> {

  private final VideoPickerActivity activity;

  @Override public final void subscribe(SingleEmitter<List<VideoItem>> emitter) {
    Cursor cursor =
        MediaStore.Video.query(activity.getContentResolver(),
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoPickerActivity.PROJECTION);

    List<VideoItem> items = new ArrayList<>();

    if (cursor != null) {

      VideoItem item;

      // The cursor is closed also when a row cannot be read.
      try {
        // The first moveToNext leaves the before-first position; an empty cursor lands straight
        // after the last row and the loop never runs.
        for (cursor.moveToNext(); !cursor.isAfterLast();
            cursor.moveToNext()) {

          long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
          String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
          // E.g. 20000 ms and 500 ms are skipped, while 1000 and 16000 ms are kept.
          if (duration > VideoPickerActivity.MAX_DURATION_MS) {
            continue;
          }

          if (duration < VideoPickerActivity.MIN_DURATION_MS) {
            continue;
          }

          if (new File(path).isDirectory()) {
            continue;
          }

          try {
            item = new VideoItem();
            item.videoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            // After the filters above, only a duration of exactly 1000 ms reaches this, and it is
            // re-measured from the file.
            if (duration <= VideoPickerActivity.MIN_DURATION_MS) {
              duration = MediaFiles.getVideoDuration(activity, new File(path));
            }
            item.durationMs = duration;
            item.path = path;
            item.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
            items.add(item);
          } catch (Exception ex) {
            // skip
          }

          // Sorting after each added row keeps the list in compareByDateTaken order.
          Collections.sort(items, VideoPickerActivity::compareByDateTaken);
        }
      } finally {
        cursor.close();
      }
    }

    emitter.onSuccess(items);
  }

  VideoQuerySubscriber(VideoPickerActivity activity) {
    this.activity = activity;
  }
}
