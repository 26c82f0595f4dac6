/*
 * Retrofit interface whose call posts multipart form parts, built by
 * RetrofitClient.toMultipartMap, and emits the server's AppInfo inside an ApiResponse. The leading
 * slash in the path resolves against the host root, dropping any path part of the base URL.
 */
package com.valratix.voicebox.network;

import io.reactivex.Observable;

import com.valratix.voicebox.bean.AppInfo;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface ApiService {


  /**
   * 获取应用更新信息
   */
  @Multipart
  @POST("/horn/appUpdateInfo")
  Observable<ApiResponse<AppInfo>> getAppUpdateInfo(@PartMap Map<String, RequestBody> options);

  

}
