/*
 * Creates Retrofit service proxies that share one static builder with a fixed base URL and Gson
 * conversion. Each call attaches a new OkHttp client with 20-second read and connect timeouts.
 */
package com.sellarel.android.fileupload.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

  private static Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://uploads.example").addConverterFactory(GsonConverterFactory.create());

  public static <S> S createService(Class<S> serviceClass) {
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).connectTimeout(20, TimeUnit.SECONDS);
    OkHttpClient client = httpClient.build();
    Retrofit retrofit = builder.client(client).build();
    return retrofit.create(serviceClass);
  }
}
