package com.elmevia.report;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.File;

/**
 * One upload of a file to the file storage, on the same path as {@link FileUploader}. The request
 * is sent once {@link #onError} subscribes; the callback gets the error, or null on success.
 */
public final class UploadRequest {
  private final FileUploader uploader;
  private Single<Response<ResponseBody>> single;

  /** The file's name is its work id, so the key names the file and not the day's folder. */
  public UploadRequest(String filePath) {
    uploader = new FileUploader(filePath, new File(filePath).getName());
  }

  public UploadRequest upload() {
    single = uploader.upload();
    return this;
  }

  /**
   * upload() must run first, because single starts as null.
   */
  public Disposable onError(Consumer<Throwable> callback) {
    // Only the error is passed on, so the callback gets null for any response that arrives,
    // whatever its HTTP status.
    return single.subscribe((response, error) -> callback.accept(error));
  }
}
