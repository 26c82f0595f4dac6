/*
 * Builds one Retrofit instance on first use and shares it with every create call. Its OkHttp
 * client has a 15 second connect timeout and a 20 second read timeout, sets a JSON Content-Type
 * header, and logs full bodies. It parses replies with Gson and returns RxJava 2 Observables.
 * toMultipartMap turns a string map into form parts for multipart endpoints such as
 * ApiService.getAppUpdateInfo.
 */
package com.valratix.voicebox.network;

import com.valratix.voicebox.base.UrlConstants;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
  private static final String baseUrl = UrlConstants.SERVER_URL;

  private static Retrofit retrofit;
  /**
   * The check inside the lock stops two threads that both saw null from building two instances.
   */
  public static Retrofit getRetrofit(){
    if (retrofit == null) {
      synchronized (RetrofitClient.class) {
        if (retrofit == null) {
          initRetrofit();
        }
      }
    }
    return retrofit;
  }

  private static void initRetrofit() {

    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

    Interceptor headersInterceptor = new Interceptor() {
      @Override
      public Response intercept(Interceptor.Chain chain) throws IOException {
        // header() replaces any existing Content-Type value instead of adding a second one.
        return chain.proceed(chain.request().newBuilder()
            .header("Content-Type", "application/json")
                .build());
      }
    };

    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .addInterceptor(headersInterceptor)
        .addInterceptor(loggingInterceptor)
        .build();

    retrofit = new Retrofit.Builder().client(client)
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build();

  }

  public static <T> T create(Class<T> service) {
    return getRetrofit().create(service);
  }

  public static Map<String, RequestBody> toMultipartMap(Map<String, String> map) {

    Map<String, RequestBody> body = new WeakHashMap<>();

    for (String key : map.keySet()) {
      //上行指定数据类型为字符串
      String val = map.get(key) == null ? "" : map.get(key);
      RequestBody idBody = RequestBody.create(MediaType.parse("multipart/form-data"), val);
      body.put(key, idBody);
    }

    return body;
  }


}
