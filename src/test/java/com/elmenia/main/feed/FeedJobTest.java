/*
 * Helpers for Robolectric job tests that start from the feed. A test logs a seeded member in
 * through openFeedAs, which launches MainActivity and keeps it in main; the view helpers all read
 * main, so openFeedAs has to run before any of them. Each helper that changes the screen (tab,
 * tap, back, row) ends with settle so loads and layout finish before the next assertion. The call
 * helper reaches the app server directly as another member, so a test can change server data and
 * check server state beside the UI.
 */
package com.elmenia.main.feed;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the jobs that start from the feed: the feed as a seeded member opens it. */
public abstract class FeedJobTest extends JobTest {
    /**
     * The position here fixes each member's password in password(), so reordering these names
     * breaks logins.
     */
    private static final String[] SEEDED = {"ana", "ben", "chloe", "dan", "eva", "tastemakers", "gil", "hana"};
    /**
     * Set by openFeedAs and null until then.
     */
    protected MainActivity main;

    /**
     * Waits 1500 ms after launch so the first feed page has loaded before the test looks at it.
     */
    protected void openFeedAs(String user) throws Exception {
        loggedInAs(user, password(user));
        main = (MainActivity) launch();
        settle(1500);
    }

    /** Location allowed and on, with a last fix at the point. */
    protected void locatedAt(double lat, double lng) {
        // The permission, the enabled provider and the last fix are all set, so the app finds a
        // usable GPS location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    protected void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Taps Follow (0) or Nearby (1) in the feed's header. */
    protected void feedTab(int index) throws Exception {
        ((TabLayout) main.findViewById(R.id.fragment_feed_tab_layout)).getTabAt(index).select();
        // Waits after the select so the chosen tab's fragment can load its posts.
        settle();
    }

    protected void shown(Class<? extends Fragment> cls) {
        // Looks only in the main frame layout, so a fragment shown in another container does not
        // count.
        Fragment f = main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        assertTrue("shown: " + f, cls.isInstance(f));
    }

    protected RecyclerView list(int id) {
        return main.findViewById(id);
    }

    /** The row at the position, scrolled into view. */
    protected View row(RecyclerView list, int position) throws Exception {
        // The row has to be scrolled to and laid out first; otherwise
        // findViewHolderForAdapterPosition returns null and the assertion below fails.
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected View row(int listId, int position) throws Exception {
        return row(list(listId), position);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    protected void tap(View view) throws Exception {
        // performClick returns false when the view has no click listener, so tapping a view that
        // does nothing fails the test.
        assertTrue(view.performClick());
        settle();
    }

    protected void tap(int id) throws Exception {
        tap(main.findViewById(id));
    }

    protected void back() throws Exception {
        main.onBackPressed();
        settle();
    }

    /** Calls the app server as a seeded member, as that member's phone would; "code" is added. */
    protected JSONObject call(String user, String endpoint, String form) throws Exception {
        HttpURLConnection c = post(session(user, password(user)), endpoint, form);
        // Error responses are read from the error stream, so their body must still be a JSON
        // object; the status is then stored under "code" for assertions such as 200 or 404.
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("code", c.getResponseCode());
        }
    }

    private static String password(String user) {
        // The index is counted from 1 and multiplied by 11: "ana" gets "secret11" and "hana"
        // "secret88". A name not in the list has index -1 and gets "secret0".
        return "secret" + 11 * (Arrays.asList(SEEDED).indexOf(user) + 1);
    }

    /** n new posts "Dish 1".."Dish n" by the member at the restaurant. */
    protected void postDishes(String user, int restaurant, int n) throws Exception {
        // Posts go out in order, so "Dish n" is the newest and is the one that comes first in a
        // newest-first feed.
        for (int i = 1; i <= n; i++)
            call(user, "create_post", "restaurant_id=" + restaurant + "&name=Dish " + i + "&rating=4&text=");
    }
}
