/*
 * Builds a multipart/form-data body by hand and writes it straight into the connection's output
 * stream. connectForMultipart opens the POST with the API token, client version and saved cookie;
 * each add call then writes one part behind the shared boundary; finishMultipart writes the
 * closing boundary, reads the whole answer into response and disconnects. When a write fails, the
 * stream is closed and the connection dropped before the IOException is rethrown, which ends the
 * request.
 */
package com.elmenia.util.http;

import android.app.Activity;
import android.content.Context;

import com.elmenia.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Multipart POST to the app server, with the headers and the stored cookie that WNDhttpRequest
 * sends. Call connectForMultipart, add the parts, then finishMultipart; it blocks, so run it off
 * the main thread.
 */
public class HttpFileRequest {
    private static final String LINE_END = "\r\n";
    /**
     * Fixed per instance, so every part and the Content-Type header use the same delimiter, for
     * example "----" followed by the creation time in milliseconds.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    /**
     * Protected so a subclass can change it; it encodes every text written and decodes the answer.
     */
    protected String charset = "UTF-8";
    private Context context;
    private String serverUrl;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private String response;

    public HttpFileRequest(Context context, String endpoint) {
        this.context = context;
        // The endpoint is appended to the server string with nothing added between them.
        serverUrl = context.getString(R.string.wnd_server) + endpoint;
    }

    public void connectForMultipart() throws IOException {
        connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.addRequestProperty("API-TOKEN", context.getString(R.string.wnd_api_token));
        connection.addRequestProperty("CLIENT_VERSION", "4.0.14");
        // The cookie that WNDhttpRequest saved, under the same prefs file and key.
        String cookie = context.getSharedPreferences(context.getString(R.string.prefs_file_name),
                Activity.MODE_PRIVATE).getString("Cookie", null);
        if (cookie != null)
            connection.addRequestProperty("Cookie", cookie);
        // Opening the output stream is where the connection is made, so a failure here disconnects
        // before rethrowing.
        try {
            outputStream = connection.getOutputStream();
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is the delimiter line, its headers, an empty line, then the value and a line
        // end.
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addFilePart(String name, String fileName, byte[] data) throws IOException {
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + HttpURLConnection.guessContentTypeFromName(fileName) + LINE_END + LINE_END);
        try {
            outputStream.write(data);
        } catch (IOException e) {
            release();
            throw e;
        }
        // The line end closes the file data, so the next delimiter starts on its own line.
        write(LINE_END);
    }

    /**
     * Sends the request and keeps the body of the answer. An error status throws an IOException.
     */
    public void finishMultipart() throws IOException {
        // The closing delimiter carries a trailing "--", which ends the body.
        write("--" + boundary + "--" + LINE_END);
        // The body must be complete and closed before the answer is read.
        outputStream.close();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead;
            // Reads in 4096-byte chunks until read returns -1, so the whole answer is held in
            // memory.
            while ((nRead = in.read(buffer)) != -1)
                body.write(buffer, 0, nRead);
            response = body.toString(charset);
        } finally {
            // Disconnects even when reading fails; response then keeps its earlier value, which is
            // null on a first call.
            connection.disconnect();
        }
    }

    /**
     * Null until finishMultipart has read an answer.
     */
    public String getResponse() {
        return response;
    }

    private void write(String text) throws IOException {
        try {
            outputStream.write(text.getBytes(charset));
        } catch (IOException e) {
            release();
            throw e;
        }
    }

    /**
     * A failure while closing is ignored, so the caller sees the exception that caused the
     * release.
     */
    private void release() {
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException ignored) {
        }
        connection.disconnect();
    }
}
