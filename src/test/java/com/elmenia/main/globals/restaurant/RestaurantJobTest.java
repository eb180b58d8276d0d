/*
 * Runs the restaurant screen in the whole app under Robolectric. Each test fakes the device's
 * location and login, then reaches the screen either from a post's restaurant link in the feed or
 * from a deep link intent. It then works through the actions, dialogs and tabs (want, check-in,
 * hours, friends, menu, recent, info), checking the views and the server's store. All helpers read
 * the field main, which launch or openRestaurant sets, so they only work after one of those has
 * run. shown() reports the fragment in the main frame; most helpers settle after a tap so that
 * fragment changes and server answers have finished.
 */
package com.elmenia.main.globals.restaurant;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.WebViewFragment;
import com.elmenia.main.globals.restaurant.inner.FriendsPostedInRestuarantFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The restaurant screen. */
public class RestaurantJobTest extends JobTest {
    /**
     * The running activity, set by launch() in the first test and by openRestaurant otherwise.
     */
    private MainActivity main;

    @Test
    public void aRestaurantFromAPost() throws Exception {
        deviceAt(32.0853, 34.7818); // Tel Aviv, far from Brooklyn
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        // A long settle lets the feed load before its first post's restaurant link is tapped.
        settle(1500);
        tapLink(text("@ Tony's Corner Pizza"), "Tony's Corner Pizza");
        settle(500);
        assertTrue(shown() instanceof RestaurantFragment);
        assertEquals("3 Posts", textOf(R.id.tvRestaurantPostsCount));
        // Tony's books through SevenRooms alone, and that shows the reservation button too.
        assertEquals(View.VISIBLE, main.findViewById(R.id.reservationBtn).getVisibility());

        // want, then unwant
        Store.Restaurant tonys = server.restaurants().get(0);
        // Tapping want adds the logged-in member (id 1, ana) to the restaurant's wants in the
        // server's store, and tapping again removes the entry.
        main.findViewById(R.id.btn_want).performClick();
        settle();
        assertTrue(tonys.wants.containsKey(1));
        main.findViewById(R.id.btn_want).performClick();
        settle();
        assertFalse(tonys.wants.containsKey(1));

        // a check-in from far away asks to retry
        main.findViewById(R.id.checkInBtn).performClick();
        settle();
        // From the far-away location the check-in dialog shows the retry text; it is dismissed so
        // it does not cover the screen for the next taps.
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Uh oh...");
        ShadowDialog.getLatestDialog().dismiss();

        // opening hours, Sunday first
        main.findViewById(R.id.showOpenTimeBtn).performClick();
        // The hours dialog lists seven days starting with Sunday, and one day can hold two time
        // ranges.
        Dialog hours = ShadowDialog.getLatestDialog();
        LinearLayout days = hours.findViewById(R.id.container);
        assertEquals(7, days.getChildCount());
        text(days.getChildAt(0), "Sunday");
        text(days.getChildAt(0), "12:00pm-03:30pm");
        text(days.getChildAt(0), "06:00pm-11:00pm");
        hours.findViewById(R.id.iv_back).performClick();

        // the friends who posted here, then a friend's posts here
        main.findViewById(R.id.friendsBtn).performClick();
        settle(500);
        assertTrue(shown() instanceof FriendsPostedInRestuarantFragment);
        tapLink(text("dan posted 1 dishes here"), "1 dishes");
        settle(500);
        assertTrue(shown() instanceof UsersFragmentLinear);
        text("Garlic Knots @ Tony's Corner Pizza");
        // Three back presses leave the friend's posts and the friends list and return to the
        // restaurant screen, as the next check requires.
        for (int i = 0; i < 3; i++) main.onBackPressed();
        settle(500);

        // the menu tab: the menu titles, another menu, a dish's posts
        assertTrue(shown() instanceof RestaurantFragment);
        text("All day");
        // Picking another menu title and scrolling far down brings its "Slices" section into view
        // before a dish is tapped.
        tap("Lunch");
        scrollMenu(10000);
        text("Slices");
        tap("Margherita Slice");
        assertTrue(shown() instanceof UsersFragmentLinear);
        text("Margherita Slice @ Tony's Corner Pizza");
        main.onBackPressed();
        settle(500);

        // the recent tab: the posts here, newest first
        tab(1);
        // The recent tab holds the restaurant's three posts; tapping the first opens a post list
        // titled "Recent".
        RecyclerView recent = main.findViewById(R.id.recentRecylcer);
        assertEquals(3, recent.getAdapter().getItemCount());
        recent.getChildAt(0).findViewById(R.id.postImageView).performClick();
        settle(500);
        assertEquals("Recent", textOf(R.id.tvToolbarTitle));
        main.onBackPressed();
        settle(500);

        // the info tab: call, the map, the website
        tab(2);
        assertEquals("(718) 555-0101", textOf(R.id.tvPhoneNum));
        main.findViewById(R.id.callToResturantContainer).performClick();
        // Calling asks first; after okay, Robolectric records the started dial intent, whose
        // number keeps digits only.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:7185550101", call.getDataString());
        // A touch on the map view's first child opens the full map, titled with the street
        // address.
        touch(((ViewGroup) main.findViewById(R.id.mapFrameLayout)).getChildAt(0), 5, 5);
        settle(500);
        assertTrue(shown() instanceof ShowMapFragment);
        assertEquals("120 Bedford Ave", textOf(R.id.tvToolbarTitle));
        main.onBackPressed();
        settle(500);
        main.findViewById(R.id.openWebContainer).performClick();
        settle(500);
        assertTrue(shown() instanceof WebViewFragment);
        // The website opens in the in-app web screen, which gets the address as its "web"
        // argument.
        assertEquals("http://tonys-corner.example", shown().getArguments().getString("web"));
    }

    @Test
    public void aCheckInNearTheRestaurantIsSent() throws Exception {
        deviceAt(40.7145, -73.9610); // some 50 m from Tony's
        loggedInAs("ana", "secret11");
        // Opening by link skips the feed; the device's fix is already set so check-in measures
        // from it.
        openRestaurant(101);
        main.findViewById(R.id.checkInBtn).performClick();
        settle();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You're checked in!");
    }

    @Test
    public void withoutMenusTheMenuTabShowsPostsOrDishesByRating() throws Exception {
        loggedInAs("ana", "secret11");
        // fewer than 25 posts: a grid of the posts
        openRestaurant(103);
        RecyclerView grid = main.findViewById(R.id.menuRecycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.postImageView).performClick();
        settle(500);
        assertEquals("Menu", textOf(R.id.tvToolbarTitle));

        // 25 posts: the dishes grouped by rating. The restaurant says it has menus, but none come.
        loggedInAs("ben", "secret22");
        // loggedInAs stores ben's session in the app's preferences under "Cookie"; it is read here
        // so the raw requests below post as ben.
        String ben = app.getSharedPreferences(app.getString(R.string.prefs_file_name), Context.MODE_PRIVATE).getString("Cookie", null);
        // 5 + 5 + 6 + 6 = 22 posts over four dishes, with ratings from 5 down to 2, so the dishes
        // fall into different rating groups.
        post(ben, "Oysters", 5, 5);
        post(ben, "Lobster Roll", 4, 5);
        post(ben, "Clam Chowder", 3, 6);
        post(ben, "Fried Calamari", 2, 6);
        // The store's fourth restaurant has its menu flag set directly on the server side, while
        // no menu data exists for it.
        server.restaurants().get(3).enable_menus = true;
        loggedInAs("ana", "secret11");
        openRestaurant(104);
        text("Out of this world");
        // The want icon is found in the same parent as the dish's name, so it belongs to that row.
        ImageView want = ((View) text("Oysters").getParent()).findViewById(R.id.ivWantTry);
        want.performClick();
        settle();
        // Robolectric records which resource a drawable came from; it switches between the active
        // and plain icons on each tap.
        assertEquals(R.drawable.wanna_try_activated, shadowOf(want.getDrawable()).getCreatedFromResId());
        want.performClick();
        settle();
        assertEquals(R.drawable.white_wanna_try, shadowOf(want.getDrawable()).getCreatedFromResId());
        // The lower rating groups are only laid out once the list is scrolled to them; scrolling
        // back to the top brings the first dish into view to be tapped.
        scrollMenu(100);
        text("Must Order");
        scrollMenu(10000);
        text("Worth trying");
        scrollMenu(-10000);
        settle(500);
        tap("Oysters");
        assertEquals("Menu", textOf(R.id.tvToolbarTitle));
        text("Oysters @ Harbor Oyster Bar");
    }

    /** The restaurant from a link to it, as a share or a message gives one. */
    private void openRestaurant(int id) throws Exception {
        // The app's launch intent turned into a VIEW of a restaurant link, the way a link from
        // outside opens it; the long settle lets the restaurant load.
        Intent link = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.example.com/r/restaurant/" + id + "?r=x"));
        main = (MainActivity) start(link);
        settle(1500);
        assertTrue(shown() instanceof RestaurantFragment);
    }

    /** Posts a dish at Harbor Oyster Bar the given number of times, as another member's phone would. */
    private void post(String cookie, String dish, int rating, int times) throws Exception {
        // One request per post; the response code is read after the try block closes the body, and
        // each post must get 200.
        for (int i = 0; i < times; i++) {
            // Posts straight to the server at the app's configured address, with the app's API
            // token and the given session cookie, in the form encoding of the body below.
            HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.wnd_server) + "create_post").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("API-TOKEN", app.getString(R.string.wnd_api_token));
            c.setRequestProperty("Cookie", cookie);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("restaurant_id=104&name=" + dish + "&rating=" + rating).getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        }
    }

    /** The device's GPS: on, allowed, and at this place. */
    private void deviceAt(double lat, double lng) {
        // Permission granted, GPS enabled and one simulated GPS fix, stamped with the current
        // time, at the given place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * Tabs by position: 0 menu, 1 recent, 2 info; a settle lets the new tab load.
     */
    private void tab(int position) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.resturantTabLayout)).getTabAt(position).select();
        settle(500);
    }

    /** Moves the menu tab's list by dy pixels, as a finger's scroll does. */
    private void scrollMenu(int dy) {
        ((RecyclerView) main.findViewById(R.id.menuRecycler)).scrollBy(0, dy);
    }

    /**
     * Whatever fragment sits in the main frame; null if none does.
     */
    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    /** Taps the text on the screen and lets what it starts happen. */
    private void tap(String text) throws InterruptedException {
        // Searches the whole window for the text, then waits for any screen change the tap starts.
        tap(main.getWindow().getDecorView(), text);
        settle(500);
    }

    private TextView text(String text) {
        return text(main.getWindow().getDecorView(), text);
    }

    private String textOf(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
