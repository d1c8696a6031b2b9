/*
 * Uploads a local file to a fixed storage endpoint as a multipart POST, or downloads a file from a
 * URL, through an UploadFileService that Retrofit builds for each instance. upload fails at once
 * with FileNotFoundException when the file is missing. Both calls subscribe on the io scheduler.
 */
package com.elmevia.report;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileUploader {
  private final String baseUrl = "https://file-storage.example/";
  private final String filePath;
  private final String workId;
  private UploadFileService service;

  public FileUploader(String filePath) {
    // With an empty workId, the upload key ends in a slash right after the day folder.
    this(filePath, "");
  }

  public FileUploader(String filePath, String workId) {
    this.filePath = filePath;
    this.workId = workId;
    service = new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(UploadFileService.class);
  }

  public final Single<Response<ResponseBody>> upload() {
    File file = new File(filePath);
    if (!file.exists()) {
      return Single.error(new FileNotFoundException());
    }
    Date date = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    String currentDay = dateFormat.format(date);
    // The key has the form tiptap_works/yyyyMMdd/workId, so uploads are grouped by the device's
    // local day.
    String key = "tiptap_works/" + currentDay +"/"+workId;
    // Three form parts are sent: the key, a private acl, and the file under its own name, always
    // labelled text/plain whatever its content.
    return service.upload(MultipartBody.Part.createFormData("key", key), MultipartBody.Part.createFormData("acl", "private"), MultipartBody.Part.createFormData("file", file.getName(),
        RequestBody.create(MediaType.parse("text/plain"), file))).subscribeOn(Schedulers.io());
  }

  public final Single<Response<ResponseBody>> download() {
    // Here filePath is passed as a full URL, which takes the place of baseUrl for this request.
    return service.download(filePath).subscribeOn(Schedulers.io());
  }
}
