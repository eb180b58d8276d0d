/*
 * Checks the two multipart uploaders, MultipartUtility and HttpFileRequest, against TestServer.
 * Each must POST to its endpoint under R.string.wnd_server with a multipart boundary, the API
 * headers and the stored session cookie, and must return the server's body as a string. setUp
 * stores the cookie and the canned reply before either client runs.
 */
package com.elmenia.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.elmenia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultipartTest {
    private Context context;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Stores the session cookie up front; commit writes it synchronously, before any request
        // reads it.
        context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE)
                .edit().putString("Cookie", "sessionid=abc").commit();
        server = TestServer.forWndServer(context);
        // Both tests expect this body back unchanged.
        server.response = "{\"id\":7}";
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void assertSentLikeTheAppServerWants(String endpoint) {
        assertEquals("POST", server.method);
        assertEquals("/" + endpoint, server.path);
        // Only the prefix is fixed, because the boundary string varies.
        assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        assertEquals(context.getString(R.string.wnd_api_token), server.headers.getFirst("API-TOKEN"));
        assertEquals("4.0.14", server.headers.getFirst("CLIENT_VERSION"));
        assertEquals("sessionid=abc", server.headers.getFirst("Cookie"));
    }

    @Test
    public void multipartUtilitySendsFieldsAndAJpegPart() throws Exception {
        MultipartUtility multipart = new MultipartUtility(context, "UTF-8", "create_post");
        multipart.addFormField("name", "Pasta");
        multipart.addFilePart("original", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // finish sends the request and returns the response body.
        assertEquals("{\"id\":7}", multipart.finish());

        assertSentLikeTheAppServerWants("create_post");
        String body = server.bodyText();
        // Parts use CRLF line ends: the part headers, a blank line, then the value.
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"name\"\r\n"));
        assertTrue(body, body.contains("\r\n\r\nPasta\r\n"));
        // A Bitmap is sent as original.jpg with type image/jpeg.
        assertTrue(body, body.contains("name=\"original\"; filename=\"original.jpg\"\r\nContent-Type: image/jpeg"));
    }

    @Test
    public void httpFileRequestSendsTheFileBytes() throws Exception {
        HttpFileRequest request = new HttpFileRequest(context, "update_member");
        // HttpFileRequest needs connectForMultipart before any part is added, and finishMultipart
        // before getResponse.
        request.connectForMultipart();
        request.addFilePart("image", "image.jpg", "JPEGBYTES".getBytes());
        request.finishMultipart();
        assertEquals("{\"id\":7}", request.getResponse());

        assertSentLikeTheAppServerWants("update_member");
        // bodyText decodes one char per byte, so the raw file bytes show up as the same text.
        assertTrue(server.bodyText().contains("name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGBYTES\r\n"));
    }
}
