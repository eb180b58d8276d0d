/*
 * Runs HttpRequest and WNDhttpRequest against TestServer on the app server's port; the session
 * test instead uses AppServer started on that same port. Each request runs on its own thread, and
 * await joins it and then idles the main looper. That way the listener's onSuccess or onFailure
 * has stored its JSON in success or failure before the asserts run. A server is created before
 * each test and stopped after it, freeing the port.
 */
package com.elmenia.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elmenia.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private Context context;
    private TestServer server;
    /**
     * The last JSON passed to each callback; tests reset one to null before a request whose
     * outcome they check.
     */
    private JSONObject success, failure;

    private final OnServerResponseListener listener = new OnServerResponseListener() {
        @Override
        public void onSuccess(JSONObject response, Handler handler) {
            success = response;
        }

        @Override
        public void onFailure(JSONObject error) {
            failure = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.forWndServer(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the request thread, then runs what it posted to the main looper. */
    private void await(HttpRequest request) throws InterruptedException {
        // Waits at most 10 s; a request still running after that leaves the results unset, so the
        // asserts fail.
        request.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the session cookie as WNDhttpRequest stores it, or null if none was saved.
     */
    private String storedCookie() {
        return context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE)
                .getString("Cookie", null);
    }

    @Test
    public void getParamsGoInTheQueryAndPostParamsInTheBody() throws Exception {
        server.response = "{\"ok\":1}";
        // GET: the params are joined as a=1&b=x in the query, and the body stays empty.
        await(new HttpRequest.Builder(server.url() + "list", HttpMethod.GET)
                .addParams("a", 1).addParams("b", "x").build(listener));
        assertEquals("GET", server.method);
        assertEquals("a=1&b=x", server.query);
        assertEquals(0, server.body.length);
        assertEquals(1, success.getInt("ok"));

        // POST: the same params move into the body, and the URL carries no query.
        await(new HttpRequest.Builder(server.url() + "create", HttpMethod.POST)
                .addParams("a", 1).addParams("b", "x").build(listener));
        assertEquals("POST", server.method);
        assertNull(server.query);
        assertEquals("a=1&b=x", server.bodyText());
    }

    @Test
    public void aNon200AnswerOrABodyThatIsNotJsonIsAFailure() throws Exception {
        // A 404 with a JSON body goes to onFailure with that body, and onSuccess is not called.
        server.status = 404;
        server.response = "{\"error\":\"missing\"}";
        await(new HttpRequest.Builder(server.url(), HttpMethod.GET).build(listener));
        assertNull(success);
        assertEquals("missing", failure.getString("error"));

        server.status = 200;
        // A 200 whose body is not JSON also fails. WNDhttpRequest resolves get_post against
        // R.string.wnd_server, which is where TestServer listens.
        server.response = "<html>";
        failure = null;
        await(new WNDhttpRequest.Builder(context, "get_post", HttpMethod.GET).build(listener));
        assertNull(success);
        assertNotNull(failure);
    }

    @Test
    public void wndRequestsSendTheHeadersAndKeepTheSessionCookieOnlyFromA200() throws Exception {
        await(new WNDhttpRequest.Builder(context, "get_member", HttpMethod.GET).build(listener));
        // The endpoint name becomes the path, and the API-TOKEN and CLIENT_VERSION headers are
        // both sent.
        assertEquals("/get_member", server.path);
        assertEquals(context.getString(R.string.wnd_api_token), server.headers.getFirst("API-TOKEN"));
        assertEquals("4.0.14", server.headers.getFirst("CLIENT_VERSION"));
        // Frees the port so AppServer can bind it.
        server.close();

        AppServer app = AppServer.start(URI.create(context.getString(R.string.wnd_server)).getPort());
        try {
            // A wrong password gets a non-200 answer, so nothing is stored even with saveCookie.
            await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST)
                    .addParams("username", "ana").addParams("password", "wrong").saveCookie().build(listener));
            assertNotNull(failure);
            assertNull("not stored from a non-200", storedCookie());
            // The right password without saveCookie: the Set-Cookie in the answer is ignored.
            await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST)
                    .addParams("username", "ana").addParams("password", "secret11").build(listener));
            assertNull("not stored without saveCookie", storedCookie());
            await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST)
                    .addParams("username", "ana").addParams("password", "secret11").saveCookie().build(listener));
            assertTrue(storedCookie().startsWith("sessionid="));

            success = null;
            // sendCookie adds the stored session cookie, and the server recognizes ana from it.
            await(new WNDhttpRequest.Builder(context, "initiate_session", HttpMethod.POST).sendCookie().build(listener));
            assertEquals("ana", success.getJSONObject("member").getString("username"));
        } finally {
            app.stop();
        }
    }
}
