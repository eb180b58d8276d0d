/*
 * Request variant that sends a fixed Authorization header in PlatformAPI client_id form and treats
 * every 2xx code as success. It keeps no response headers. Its Builder returns its own type from
 * addParams so chained calls keep the subtype, and build starts the thread.
 */
package com.elmenia.util.http;

import android.content.Context;

import java.net.HttpURLConnection;

public class ResyHttpRequest extends HttpRequest {
  public ResyHttpRequest(ResyHttpRequest.Builder builder) {
    super(builder.serverUrl, builder.method, builder.params, builder.listener);
  }

  @Override
  protected void setHeaders(HttpURLConnection urlConnection) {
    urlConnection.addRequestProperty("Authorization",
        "PlatformAPI client_id=\"YOUR_RESY_CLIENT_ID\"");
  }

  @Override
  protected boolean isConnectionEstablished(int responseCode) {
    // Half-open range: 200 through 299 succeed, so 201 passes and 300 does not.
    return responseCode >= 200 && responseCode < 300;
  }

  @Override
  protected void saveHeaders(HttpURLConnection urlConnection) {
  }

  public static class Builder extends HttpRequest.Builder {
    private Context context;

    public Builder(Context context, String serverUrl, HttpMethod method) {
      super(serverUrl, method);
      this.context = context;
    }

    public ResyHttpRequest.Builder addParams(String name, Object value) {
      if (!params.isEmpty())
        params += "&";
      params += name + "=" + value;
      return this;
    }

    @Override
    public HttpRequest build(OnServerResponseListener listener) {
      ResyHttpRequest httpRequest;
      this.listener = listener;
      httpRequest = new ResyHttpRequest(this);
      httpRequest.start();
      return httpRequest;
    }
  }
}
