/*
 * HttpRequest calls onSuccess on its worker thread and posts onFailure to the main thread.
 */
package com.elmenia.util.http;

import android.os.Handler;

import org.json.JSONObject;

public interface OnServerResponseListener {
  void onSuccess(JSONObject response,Handler handler);

  void onFailure(JSONObject error);
}
