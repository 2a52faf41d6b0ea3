/*
 * Retrofit declaration of a single POST that sends a raw octet-stream body to a caller-given URL,
 * with user agent, authorization, action id, disposition and the custom header all supplied per
 * call.
 */
package com.sellarel.android.fileupload.utils;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IJobRequestService {
  @POST
  @Headers("Content-Type: application/octet-stream")
  Call<ResponseBody> upload(
    @Url String url,
    @Body RequestBody requestBody,
    @Header("User-Agent") String userAgent,
    @Header("Authorization") String authToken,
    @Header("Sellarel") String sellarelHeader,
    @Header("Content-Disposition") String contentDisposition,
    @Header("Sellarel-Action-Id") String actionId
  );
}
