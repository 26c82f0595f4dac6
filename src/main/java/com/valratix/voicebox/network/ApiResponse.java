/*
 * Gson envelope for server replies. Only a success value of exactly 1 counts as success, so a
 * missing field, which defaults to 0, reads as failure.
 */
package com.valratix.voicebox.network;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {

  @SerializedName("success")
  public int success;

  @SerializedName("data")
  public T data;

  @SerializedName("errorMsg")
  public String message;

  public boolean isSuccess() {
    return success == 1;
  }

}
