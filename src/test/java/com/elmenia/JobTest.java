package com.elmenia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.util.http.HttpRequest;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.Member;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import appserver.AppServer;
import appserver.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the replacement servers run with fresh state for each test, and the
 * program runs from its launcher under Robolectric, as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected Application app;
    protected AppServer server;
    protected Hosts hosts;

    @Before
    public void startServers() throws Exception {
        // The app keeps the member, the member's place and the search history in statics, which
        // outlive a test in this JVM: each test starts without them, as a new process would.
        for (String name : new String[]{"member", "memberLocation", "memberCity"}) {
            Field field = Member.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Member.setMemberLocationStatus(MemberLocationStatus.NOT_WORKING);
        Field history = DataSource.class.getDeclaredField("instance");
        history.setAccessible(true);
        history.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start(URI.create(app.getString(R.string.wnd_server)).getPort());
        // The ports that the last test's servers closed may take a moment to be free again.
        for (int tries = 0; hosts == null; tries++) {
            try {
                hosts = Hosts.start(server);
            } catch (BindException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
        // FileProvider keeps the storage paths of the first test that used it; each test has its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void stopServers() {
        if (hosts != null) hosts.stop();
        hosts = null;
        server.stop();
    }

    /** Logs the member in on the replacement and stores the session cookie, as an earlier log-in would. */
    protected void loggedInAs(String username, String password) throws Exception {
        app.getSharedPreferences(app.getString(R.string.prefs_file_name), Context.MODE_PRIVATE)
                .edit().putString("Cookie", session(username, password)).commit();
    }

    /** Logs a member in on the replacement, as another device would, and gives the session cookie. */
    protected String session(String username, String password) throws Exception {
        HttpURLConnection c = post(null, "login", "username=" + username + "&password=" + password);
        assertEquals(200, c.getResponseCode());
        return c.getHeaderField("Set-Cookie");
    }

    /** Posts to an endpoint of the replacement as the member of the cookie (or as no one) and gives the answer. */
    protected JSONObject call(String cookie, String endpoint, String params) throws Exception {
        HttpURLConnection c = post(cookie, endpoint, params);
        assertEquals(endpoint, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    protected HttpURLConnection post(String cookie, String endpoint, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.wnd_server) + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("API-TOKEN", app.getString(R.string.wnd_api_token));
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** Starts the launcher activity through the manifest's launcher intent and lets it settle. */
    protected Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Builds, shows and settles the activity that the intent names. */
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity that the app asked for last, checking that it is of the given class. */
    protected <T extends Activity> T next(Class<T> cls) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return cls.cast(start(intent));
    }

    /** The intent of the service of the given class that the app started, skipping the libraries' ones. */
    protected Intent startedService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /**
     * Waits for the request threads and runs what they posted to the main thread, until neither
     * has anything left; then lets the given time pass on the main thread's clock and settles again.
     */
    protected void settle(long millis) throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    protected void settle() throws InterruptedException {
        // Quiet three times in a row: a request may start the next one just as it ends.
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = !requestRunning() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (quiet == 3) return;
        }
        throw new AssertionError("requests still running after 20 s");
    }

    /** A request thread, or another worker thread that the app started with new Thread(). */
    private static boolean requestRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t instanceof HttpRequest || t.getName().matches("Thread-\\d+"))) return true;
        return false;
    }

    // ---- a finger on the screen

    /** The shown TextView under v whose text contains the given text; the test fails without one. */
    protected static TextView text(View v, String text) {
        TextView found = find(v, text);
        assertNotNull("no text " + text, found);
        return found;
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the text: the nearest view around it that listens for clicks gets the click. */
    protected static void tap(View root, String text) {
        View v = text(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the link with the given text in the view's text. */
    protected static void tapLink(TextView view, String link) {
        Spanned s = (Spanned) view.getText();
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class))
            if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(link)) {
                c.onClick(view);
                return;
            }
        throw new AssertionError("no link " + link);
    }

    /** A finger's touch on the view at x, y: down, then up 50 ms later. */
    protected static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
