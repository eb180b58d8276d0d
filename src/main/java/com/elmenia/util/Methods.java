/*
 * Static helpers: hideKeyboard closes the soft keyboard for the window holding the given view, and
 * getTimeAgo turns a past timestamp into a short label such as "just now", "5m", "3h",
 * "yesterday", "12d" or "1y".
 */
package com.elmenia.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;

public class Methods {
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getTimeAgo(long time) {

        long now;
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        now = Calendar.getInstance().getTimeInMillis();
        int timezoneOffset = Calendar.getInstance().getTime().getTimezoneOffset();
        // The offset is in minutes, and dividing by 60 first keeps only whole hours. For example,
        // -120 becomes -2 and shifts now by -7,200,000 ms, while 330 becomes 5 hours.
        now += timezoneOffset / 60 * 60 * 60 * 1000;
        Log.d("TAG","time zone offset " + timezoneOffset);
        long diff = now - time;
        if (time > now) {

            // A timestamp later than the shifted clock yields null, so callers must handle it.
            return null;
        } else if (diff < 60 * 1000) {
            return "just now";
        } else if (diff < 2 * 60 * 1000) {
            return "1m";
        } else if (diff < 50 * 60 * 1000) {
            return diff / (60 * 1000) + "m";
        } else if (diff < 90 * 60 * 1000) {
            return "1h";
        } else if (diff < 24 * 60 * 60 * 1000) {
            return diff / (60 * 60 * 1000) + "h";
        } else if (diff < 48 * 60 * 60 * 1000) {
            return "yesterday";
        } else if (diff < 365 * 24 * 60 * 60 * 1000L) {
            return diff / (24 * 60 * 60 * 1000) + "d";
        } else {
            return "1y";
        }
    }
}
