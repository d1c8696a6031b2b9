/*
 * Reads a frame from the video at videoPath, blurs it and writes the result as a full-quality JPEG
 * named result_blur.jpg in the app's data directory, as the body of an RxJava Completable. After
 * the file is written, its path is recorded through AnalyticsHelper, and the intermediate file
 * found from the callback's outer fragment context is deleted if it exists. Any exception along
 * the way is passed to the emitter's onError.
 */
package com.elmevia.fragment;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;

import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.launch.BitmapUtils;
import com.elmevia.baselib.launch.MediaFiles;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

final class BlurThumbnailTask implements CompletableOnSubscribe {
  private final VideoRecorderFragment.RecordingCallback callback;
  private final String videoPath;

  @Override public final void subscribe(CompletableEmitter emitter) {
    try {
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      Bitmap source;
      try {
        mediaMetadataRetriever.setDataSource(videoPath);
        source = mediaMetadataRetriever.getFrameAtTime();
      } finally {
        // The retriever is released before blurring so it is not held during the slower work, and
        // also when reading the frame fails.
        mediaMetadataRetriever.release();
      }
      Bitmap blurredBitmap = BitmapUtils.blur(source);
      // The source frame is recycled as soon as the blurred copy exists, so only one of the two
      // bitmaps is held while the JPEG is written.
      BitmapUtils.recycleBitmap(source);
      File file = new File(ContextCompat.getDataDir(AppContext.getContext()), "result_blur.jpg");
      FileOutputStream out = new FileOutputStream(file);
      BufferedOutputStream bos = new BufferedOutputStream(out);
      try {
        blurredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
      } finally {
        // Closing the buffered stream flushes the last buffered bytes and also closes the
        // underlying FileOutputStream.
        bos.close();
      }
      AnalyticsHelper.init();
      AnalyticsHelper.setBlurPath(file.getPath());
      File intermediateFile = MediaFiles.getIntermediateFile(callback.outer.getContext());
      // The file is deleted only when it exists, and the result of delete is not checked.
      if (intermediateFile.exists()) {
        intermediateFile.delete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
    emitter.onComplete();
  }

  BlurThumbnailTask(VideoRecorderFragment.RecordingCallback callback, String videoPath) {
    this.callback = callback;
    this.videoPath = videoPath;
  }
}
