/*
 * Retrofit declarations: upload posts three multipart parts to the base URL itself, and download
 * fetches any absolute URL it is given.
 */
package com.elmevia.report;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

import io.reactivex.Single;

public interface UploadFileService {

  @Multipart
  @POST(".")
  Single<Response<ResponseBody>> upload(@Part MultipartBody.Part key,
      @Part MultipartBody.Part acl,
      @Part MultipartBody.Part file);

  @GET
  Single<Response<ResponseBody>> download(@Url String fileUrl);

}
