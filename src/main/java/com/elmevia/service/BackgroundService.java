/*
 * Runs three kinds of background work as IntentService actions: fetching the cloud-configured
 * video, uploading a work file, and trimming the video_wall cache. Each static start method builds
 * an Intent whose action string selects a branch in onHandleIntent, and the upload extras are read
 * back under the same file_path and work_id keys. A downloaded body is written to MediaFiles'
 * temporary default file by saveResponseBody. AnalyticsHelper stores the URL only after a
 * successful response.
 */
package com.elmevia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import okhttp3.ResponseBody;

import com.crashlytics.android.Crashlytics;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.config.CloudConfig;
import com.elmevia.report.FileUploader;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundService extends IntentService {
  public static void startUpload(Context context, String filePath, String workid) {
    Logger.verbose("uploadFile:" + filePath);
    Intent intent = new Intent(context, BackgroundService.class);
    intent.setAction("com.elmevia.service.uploadfile");
    intent.putExtra("file_path", filePath);
    intent.putExtra("work_id", workid);
    context.startService(intent);
  }

  public static void startDownload(Context context) {
    Logger.verbose("downloadVideoFile:" + CloudConfig.getVideoUrl());
    Intent intent = new Intent(context, BackgroundService.class);
    intent.setAction("com.elmevia.service.downloadvideo");
    context.startService(intent);
  }

  public static void startCleanCache(Context context) {
    Intent intent = new Intent(context, BackgroundService.class);
    intent.setAction("com.elmevia.service.cleancache");
    context.startService(intent);
  }

  public BackgroundService() {
    super(BackgroundService.class.getSimpleName());
  }

  @Override protected void onHandleIntent(Intent intent) {
    switch (intent.getAction()) {
      case "com.elmevia.service.downloadvideo":
        // The cloud video's URL, which SplashActivity compares with the one in place.
        final String videoUrl = CloudConfig.getVideoUrl();
        FileUploader downloader = new FileUploader(videoUrl);
        // The subscription is asynchronous, so this branch returns before the response arrives,
        // and the callback runs on an io thread.
        downloader.download().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe((response, error) -> {
          if (error != null) {
            error.printStackTrace();
          } else {
            if (response.isSuccessful()) {
              // download success
              Logger.verbose("file download was a success? " + saveResponseBody(response.body()));
              AnalyticsHelper.init();
              // This stores the video's URL, not the path of the saved file.
              AnalyticsHelper.setTmpVideoUrl(videoUrl);
            }
          }
        });
        break;
      case "com.elmevia.service.uploadfile":
        String filePath = intent.getStringExtra("file_path");
        String workId = intent.getStringExtra("work_id");
        FileUploader fileUploader = new FileUploader(filePath, workId);
        // The upload response is ignored; only an error is printed.
        fileUploader.upload().subscribe(ErrorLoggingConsumer.INSTANCE);
        break;
      case "com.elmevia.service.cleancache":
        try {
          File root = new File(ContextCompat.getDataDir(this), "video_wall");
          // listFiles returns null when the directory is missing; the loop then throws, and the
          // catch below logs the exception.
          File[] files = root.listFiles();
          long size = 0;
          for (File file : files) {
            // Only regular files directly inside the directory count toward the size;
            // subdirectories add 0.
            size += file.isFile() ? file.length() : 0;
          }
          // The limit is 104,857,600 bytes: files totalling 120 MB are all deleted, while 90 MB
          // are left alone.
          if (size > 100 * 1024 * 1024) {
            for (File file : files) {
              file.delete();
            }
            // The directory is removed last because it must already be empty to be deleted.
            root.delete();
          }
        } catch (Exception e) {
          e.printStackTrace();
          Crashlytics.logException(e);
        }
        break;
      default:
        // no-op
    }
  }

  static final void logError(Throwable throwable) throws Exception {
    if (throwable != null) {
      throwable.printStackTrace();
    }
  }

  /**
   * Copies the whole body to the temporary default file; returns true only when the copy finishes,
   * and false when there is no target file or any IOException occurs.
   */
  private boolean saveResponseBody(ResponseBody responseBody) {
    InputStream inputStream = null;
    FileOutputStream outputStream = null;

    try {
      File file = MediaFiles.getTmpDefaultFile(this);
      if (file == null) {
        return false;
      }

      try {
        byte[] buffer = new byte[4096];
        // contentLength can be -1 when the size is unknown; it is used only in the progress log.
        long fileSize = responseBody.contentLength();
        long fileSizeDownloaded = 0;
        inputStream = responseBody.byteStream();
        outputStream = new FileOutputStream(file);
        // Copies in 4096-byte chunks until read returns -1: a 10,000-byte body is read as 4096,
        // 4096 and 1808 bytes.
        while (true) {
          int read = inputStream.read(buffer);
          if (read == -1) {
            break;
          }
          outputStream.write(buffer, 0, read);
          fileSizeDownloaded += read;

          Logger.verbose("file download: " + fileSizeDownloaded + " of " + fileSize);
        }
        outputStream.flush();
        return true;
      } catch (IOException e) {
        return false;
      } finally {
        // Both streams are closed in finally; an IOException from close goes to the outer catch,
        // which returns false.
        if (inputStream != null) {
          inputStream.close();
        }

        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException e) {
      return false;
    }
  }
}
