/*
 * Observer for streams of ApiResponse envelopes. A successful response passes its data and message
 * to onResult, while an unsuccessful one shows the server message as a toast. A stream error is
 * mapped to an ApiException and shown. onComplete calls onFinished, but an error does not, so
 * onFinished cannot be relied on as a final hook.
 */
package com.valratix.voicebox.network;

import com.valratix.voicebox.util.ToastHelper;
import com.google.gson.JsonParseException;

import java.net.SocketTimeoutException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.HttpException;

public abstract class ApiObserver<T> extends io.reactivex.observers.DisposableObserver<ApiResponse<T>> {

  public void showMessage(String msg) {
    ToastHelper.show(msg);
  }

  public abstract void onResult(T data, String message);



  public void onFinished() {
  }

  @Override
  public void onNext(ApiResponse<T> o) {
    handleResponse(o);
  }

  public void handleResponse(ApiResponse<T> response) {
    // A null response is ignored without any message.
    if (response != null) {
      if (response.isSuccess()) {
        onResult(response.data, response.message);
      } else {
        ToastHelper.show(response.message);
      }
    }
  }


  @Override
  public void onError(Throwable e) {
    ApiException ex;
    if (e instanceof HttpException) {
      HttpException httpException = (HttpException) e;
      ex = new ApiException(httpException.code(), httpException.message());
    } else if (e instanceof SocketTimeoutException) {
      ex = new ApiException(1002, e.getMessage());
    } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
      ex = new ApiException(1001, e.getMessage());
    } else {
      ex = new ApiException(1000, e.getMessage());
    }
    // Throwable.toString shows the class name and message, so the mapped code does not appear in
    // the toast.
    showMessage(ex.toString());
  }




  @Override
  public void onComplete() {
    onFinished();
  }

}
