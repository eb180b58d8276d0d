/*
 * Request to the app's own server, whose base URL comes from resources and is put in front of the
 * path given to the Builder. Every call carries an API token header and a client version header.
 * sendCookie adds the stored session cookie, and saveCookie makes a 200 response store a sessionid
 * cookie in shared preferences. The cookie thus links calls: one built with saveCookie stores it,
 * and later ones built with sendCookie send it back.
 */
package com.elmenia.util.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elmenia.R;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class WNDhttpRequest extends HttpRequest {
  private static final String COOKIE = "Cookie";
  private Context context;
  private boolean setCookie;
  private boolean saveCookie;

  /**
   * Private, so instances come only from Builder.build, which copies the cookie flags and context
   * here.
   */
  private WNDhttpRequest(WNDhttpRequest.Builder builder) {
    super(builder.serverUrl, builder.method, builder.params, builder.listener);
    saveCookie = builder.saveCookie;
    setCookie = builder.setCookie;
    context = builder.context;
  }

  @Override
  protected void setHeaders(HttpURLConnection urlConnection) {
    urlConnection.addRequestProperty("API-TOKEN", context.getString(R.string.wnd_api_token));
    urlConnection.addRequestProperty("CLIENT_VERSION", "4.0.14");
    String defaultAuthCode = null;
    // Reads the same prefs file and key that saveCookie writes; if nothing was saved, the value
    // read is null.
    if (setCookie) {
      SharedPreferences prefs =
          context.getSharedPreferences(context.getString(R.string.prefs_file_name),
              Activity.MODE_PRIVATE);
      defaultAuthCode = prefs.getString(COOKIE, null);
      urlConnection.addRequestProperty(COOKIE, defaultAuthCode);
    }
  }

  @Override
  protected void saveHeaders(HttpURLConnection urlConnection) {
    // Reached only after a 200 response, because run calls saveHeaders only when the code was
    // accepted.
    if (saveCookie) {
      Map<String, List<String>> headers = urlConnection.getHeaderFields();
      String cookie = null;
      List<String> cookies = headers.get("Set-Cookie");
      if (cookies == null) {
        return;
      }
      for (String s : cookies) {
        // The first Set-Cookie line starting with sessionid is kept whole, attributes included,
        // and that whole string is later sent as the Cookie header.
        if (s.startsWith("sessionid")) {
          cookie = s;
          break;
        }
      }
      if (cookie != null) {
        saveCookie(cookie);
      }
    }
  }

  private void saveCookie(String authCode) {
    SharedPreferences prefs =
        context.getSharedPreferences(context.getString(R.string.prefs_file_name),
            Activity.MODE_PRIVATE);
    // commit writes synchronously on the request thread, so the value is stored before the
    // listener is called.
    prefs.edit().putString(COOKIE, authCode).commit();
  }

  @Override
  protected boolean isConnectionEstablished(int responseCode) {
    return 200 == responseCode;
  }

  public static class Builder extends HttpRequest.Builder {
    private Context context;
    private boolean setCookie;
    private boolean saveCookie;

    public Builder(Context context, String serverUrl, HttpMethod method) {
      // The given path is appended to the server URL from resources, e.g. "get_city" becomes that
      // base followed by get_city.
      super(context.getString(R.string.wnd_server) + serverUrl, method);
      this.context = context;
    }

    public WNDhttpRequest.Builder sendCookie() {
      setCookie = true;
      return this;
    }

    public WNDhttpRequest.Builder addParams(String name, Object value) {
      if (!params.isEmpty())
        params += "&";
      params += name + "=" + value;
      return this;
    }

    public WNDhttpRequest.Builder saveCookie() {
      saveCookie = true;
      return this;
    }

    @Override
    public HttpRequest build(OnServerResponseListener listener) {
      WNDhttpRequest httpRequest;
      this.listener = listener;
      httpRequest = new WNDhttpRequest(this);
      httpRequest.start();
      return httpRequest;
    }


  }
}
