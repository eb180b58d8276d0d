/*
 * Runs one HTTP call on its own thread and hands the response body, parsed as a JSON object, to a
 * listener. The constructor fixes the URL and body up front. run then opens the connection and
 * lets the subclass add headers, writes the body for POST, and uses the subclass's success test to
 * read either the input or the error stream. On success it lets the subclass read the response
 * headers, then parses the body. Subclasses decide only the headers and which codes count as
 * success, and Builder starts the thread itself.
 */
package com.elmenia.util.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest extends Thread {
  protected Handler handler;
  protected HttpMethod method;
  protected String params;
  protected String serverUrl;
  protected OnServerResponseListener listener;
  /**
   * Set only by getInputStream; run reads it afterwards to choose between the success and failure
   * paths.
   */
  protected boolean goodResponseCode;

  public HttpRequest(String serverUrl, HttpMethod method, String params,
      OnServerResponseListener listener) {
    // GET moves non-empty params into the query, e.g. "/cities" with "q=1" becomes "/cities?q=1",
    // and leaves params null so no body is written.
    if (method == HttpMethod.GET && params != null && !params.isEmpty()) {
      this.serverUrl = serverUrl + "?" + params;
    } else {
      this.serverUrl = serverUrl;
      this.params = params;
    }
    this.method = method;
    this.listener = listener;
    // Bound to the main looper, so whatever is posted through it runs on the UI thread no matter
    // which thread built the request.
    this.handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void run() {
    HttpURLConnection urlConnection = null;
    InputStream in;
    JSONObject result;
    try {
      URL url = new URL(serverUrl);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod(method.toString());
      setHeaders(urlConnection);
      if (method == HttpMethod.POST)
        postData(urlConnection);
      in = getInputStream(urlConnection);
      if (goodResponseCode)
        saveHeaders(urlConnection);
      // Success and error bodies alike must be a JSON object; anything else throws JSONException
      // and ends in the catch below as a failure.
      result = new JSONObject(extractResponse(in));
      if (listener != null)
        if (goodResponseCode) {
          generateSuccess(result);
        } else
          generateFailure(result);
    } catch (Exception e) {
      // Any exception, such as a malformed URL, a network error or an unparsable body, becomes a
      // failure object carrying the message under "error".
      if (listener != null)
        try {
          JSONObject error = new JSONObject();
          error.put("error", e.getMessage());
          generateFailure(error);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

    } finally {
      // Runs whether the call succeeded or threw, so the connection is released on both paths.
      if (urlConnection != null)
        urlConnection.disconnect();
    }
  }

  protected void postData(HttpURLConnection urlConnection) throws IOException {
    // Builder supplies "" rather than null, so a built POST with no params still opens output and
    // sends an empty body.
    urlConnection.setDoOutput(params != null);
    urlConnection.setDoInput(listener != null);
    if (params != null) {
      // getBytes uses the platform default charset.
      urlConnection.getOutputStream().write(params.getBytes());
    }
  }

  protected String extractResponse(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[128];
    int nRead;

    while ((nRead = in.read(buffer)) != -1)
      out.write(buffer, 0, nRead);
    // Decodes the collected bytes with the default charset, matching how postData encodes.
    return out.toString();
  }

  protected InputStream getInputStream(HttpURLConnection urlConnection) throws IOException {
    // The subclass's isConnectionEstablished decides which codes count as success and so which
    // stream is read.
    int responseCode = urlConnection.getResponseCode();
    if (isConnectionEstablished(responseCode)) {
      goodResponseCode = true;
      return urlConnection.getInputStream();
    } else
      return urlConnection.getErrorStream();
  }

  protected abstract boolean isConnectionEstablished(int responseCode);

  protected abstract void saveHeaders(HttpURLConnection urlConnection);

  protected abstract void setHeaders(HttpURLConnection urlConnection);

  protected void generateSuccess(final JSONObject json) {
    if (listener == null)
      return;
    // Called directly on the worker thread; the listener gets the handler so it can move UI work
    // to the main thread itself.
    listener.onSuccess(json, handler);
  }

  protected void generateFailure(final JSONObject json) {
    if (listener == null)
      return;
    // Unlike success, failure is posted through the handler, so onFailure runs on the main thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onFailure(json);
      }
    });
  }

  /**
   * Collects settings and builds a SimpleHttpRequest; params starts as "" so addParams can use
   * isEmpty to decide whether a separator is needed.
   */
  public static class Builder {
    protected HttpMethod method;
    protected String params = "";
    protected String serverUrl;
    protected OnServerResponseListener listener;

    public Builder(String serverUrl, HttpMethod method) {
      this.serverUrl = serverUrl;
      this.method = method;
    }

    public Builder addParams(String name, Object value) {
      if (!params.isEmpty())
        params += "&";
      // Parts are joined as given: addParams("a", 1).addParams("b", "x") yields "a=1&b=x".
      params += name + "=" + value;
      return this;
    }

    public HttpRequest build(OnServerResponseListener listener) {
      HttpRequest httpRequest;
      this.listener = listener;
      httpRequest = new SimpleHttpRequest(this);
      // The thread starts here, so the returned request is already running and calling start on it
      // again throws.
      httpRequest.start();
      return httpRequest;
    }
  }
}
