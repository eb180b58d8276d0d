/*
 * Reports whether the device has an active network that is connected; it returns false when there
 * is none or when it is not connected.
 */
package com.elmenia.util.models;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectivityManger {

  public static boolean isNetworkAvalible(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivityManager.getActiveNetworkInfo() != null
        && connectivityManager.getActiveNetworkInfo().isConnected();
  }

}
