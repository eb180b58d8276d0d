package com.elmenia.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this branch has no AnalyticsApplication yet
public class HttpRequestTest {
    private Context context;
    private TestServer server;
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
        request.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedCookie() {
        return context.getSharedPreferences(context.getString(R.string.prefs_file_name), Context.MODE_PRIVATE)
                .getString("Cookie", null);
    }

    @Test
    public void getParamsGoInTheQueryAndPostParamsInTheBody() throws Exception {
        server.response = "{\"ok\":1}";
        await(new HttpRequest.Builder(server.url() + "list", HttpMethod.GET)
                .addParams("a", 1).addParams("b", "x").build(listener));
        assertEquals("GET", server.method);
        assertEquals("a=1&b=x", server.query);
        assertEquals(0, server.body.length);
        assertEquals(1, success.getInt("ok"));

        await(new HttpRequest.Builder(server.url() + "create", HttpMethod.POST)
                .addParams("a", 1).addParams("b", "x").build(listener));
        assertEquals("POST", server.method);
        assertNull(server.query);
        assertEquals("a=1&b=x", server.bodyText());
    }

    @Test
    public void aNon200AnswerOrABodyThatIsNotJsonIsAFailure() throws Exception {
        server.status = 404;
        server.response = "{\"error\":\"missing\"}";
        await(new HttpRequest.Builder(server.url(), HttpMethod.GET).build(listener));
        assertNull(success);
        assertEquals("missing", failure.getString("error"));

        server.status = 200;
        server.response = "<html>";
        failure = null;
        await(new WNDhttpRequest.Builder(context, "get_post", HttpMethod.GET).build(listener));
        assertNull(success);
        assertNotNull(failure);
    }

    @Test
    public void wndRequestsSendTheHeadersAndKeepTheSessionCookieOnlyFromA200() throws Exception {
        server.setCookie = "sessionid=abc; Path=/";
        await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST)
                .addParams("username", "ann").build(listener));
        assertEquals("/login", server.path);
        assertEquals(context.getString(R.string.wnd_api_token), server.headers.getFirst("API-TOKEN"));
        assertEquals("4.0.14", server.headers.getFirst("CLIENT_VERSION"));
        assertNull("not stored without saveCookie", storedCookie());

        server.status = 500;
        await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST).saveCookie().build(listener));
        assertNull("not stored from a non-200", storedCookie());
        assertNotNull(failure);

        server.status = 200;
        await(new WNDhttpRequest.Builder(context, "login", HttpMethod.POST).saveCookie().build(listener));
        assertEquals("sessionid=abc; Path=/", storedCookie());

        server.setCookie = null;
        await(new WNDhttpRequest.Builder(context, "get_member", HttpMethod.GET).sendCookie().build(listener));
        assertEquals("sessionid=abc; Path=/", server.headers.getFirst("Cookie"));
    }
}
