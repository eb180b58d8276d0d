/*
 * Static helpers that start location lookups and hand the results to a caller's listener.
 * saveWNDcity chains two requests: a nearby-places query on the coordinates, then the app server's
 * get_city call with the first place's id. getWndCity goes straight to the second step, and
 * fetchLocationFromAPI asks an IP lookup service.
 */
package com.elmenia.util.location;

import android.content.Context;
import android.os.Handler;

import com.elmenia.R;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {

  public static void saveWNDcity(final Context context, double lat, double lng,
      final OnServerResponseListener listener) {

    // With lat 40.5 and lng -3.5 the query reads location=40.5,-3.5&types=cities&radius=500&key=
    // followed by the key from resources.
    new HttpRequest.Builder(context.getString(R.string.google_places_server_url), HttpMethod.GET)
        .addParams("location", lat + "," + lng).addParams("types", "cities")
        .addParams("radius", 500).addParams("key", context.getString(R.string.google_places_api_key))
        .build(new OnServerResponseListener() {

          @Override
          public void onSuccess(JSONObject response, Handler handler) {
            // Runs on the first request's thread; a missing results array, an empty one or a
            // missing place_id throws, and the caller gets onFailure(null) on that thread.
            try {
              String placeId =
                  response.getJSONArray("results").getJSONObject(0).getString("place_id");
              if (placeId != null) {
                // The caller's listener receives the server's reply directly, so its callbacks
                // serve this second request.
                new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET).addParams(
                    "place_id", placeId).sendCookie().build(listener);
              } else
                listener.onFailure(null);
            } catch (JSONException e) {
              listener.onFailure(null);
            }
          }

          @Override
          public void onFailure(JSONObject error) {
            // The error object is not passed on; the caller gets null instead.
            listener.onFailure(null);
          }
        });
  }

  public static void getWndCity(Context context, String placeId, OnServerResponseListener listener) {
    // Unlike saveWNDcity, this also asks for includes=geo.
    new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET).addParams("place_id", placeId)
        .addParams("includes", "geo").sendCookie().build(listener);
  }

  public static void fetchLocationFromAPI(OnServerResponseListener listener) {
    // No params are added, so the URL is used unchanged.
    new HttpRequest.Builder("http://ip-api.com/json", HttpMethod.GET).build(listener);
  }
}
