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
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.WebViewFragment;
import com.elmenia.main.globals.restaurant.inner.FriendsPostedInRestuarantFragment;
import com.elmenia.util.models.Member;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the restaurant screen, reached from a post in the feed. */
@Config(qualifiers = "w411dp-h891dp")
public class RestaurantJobTest extends JobTest {
    private MainActivity main;

    @Before
    public void noLocationYet() throws Exception {
        for (String name : new String[]{"memberLocation", "memberCity"}) {
            Field f = Member.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void aRestaurantFromAPost() throws Exception {
        deviceAt(32.0853, 34.7818); // Tel Aviv, far from Brooklyn
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        tapLink(text("@ Tony's Corner Pizza"), "Tony's Corner Pizza");
        settle(500);
        assertTrue(shown() instanceof RestaurantFragment);
        assertEquals("3 Posts", ((TextView) main.findViewById(R.id.tvRestaurantPostsCount)).getText().toString());
        Store.Restaurant tonys = server.restaurants().get(0);

        // want, then unwant
        main.findViewById(R.id.btn_want).performClick();
        settle();
        assertTrue(tonys.wants.containsKey(1));
        main.findViewById(R.id.btn_want).performClick();
        settle();
        assertFalse(tonys.wants.containsKey(1));

        // a check-in from far away asks to retry
        main.findViewById(R.id.checkInBtn).performClick();
        settle();
        assertEquals("Uh oh...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // opening hours
        main.findViewById(R.id.showOpenTimeBtn).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();
        LinearLayout days = hours.findViewById(R.id.container);
        assertEquals(7, days.getChildCount());
        assertEquals("12:00pm-03:30pm", ((TextView) days.getChildAt(0).findViewById(R.id.tvTime)).getText().toString());
        hours.findViewById(R.id.iv_back).performClick();

        // friends who posted here, then their posts
        main.findViewById(R.id.friendsBtn).performClick();
        settle(500);
        assertTrue(shown() instanceof FriendsPostedInRestuarantFragment);
        tapLink(text("dan posted 1 dishes here"), "1 dishes");
        settle(500);
        assertTrue(shown() instanceof UsersFragmentLinear);
        assertNotNull(text("Garlic Knots @ Tony's Corner Pizza"));
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        settle(500);
        assertTrue(shown() instanceof RestaurantFragment);

        // menu tab: the menu titles, then a dish's posts
        tap("Lunch");
        settle(500);
        assertNotNull(text("Slices"));
        tap("Margherita Slice");
        settle(500);
        assertTrue(shown() instanceof UsersFragmentLinear);
        assertNotNull(text("Margherita Slice @ Tony's Corner Pizza"));
        main.onBackPressed();
        settle(500);

        // recent tab
        tab(1);
        RecyclerView recent = main.findViewById(R.id.recentRecylcer);
        assertEquals(3, recent.getAdapter().getItemCount());
        recent.getChildAt(0).findViewById(R.id.postImageView).performClick();
        settle(500);
        assertEquals("Recent", ((TextView) main.findViewById(R.id.tvToolbarTitle)).getText().toString());
        main.onBackPressed();
        settle(500);

        // info tab: call, website
        tab(2);
        assertEquals("(718) 555-0101", ((TextView) main.findViewById(R.id.tvPhoneNum)).getText().toString());
        main.findViewById(R.id.callToResturantContainer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:7185550101", call.getDataString());
        touch(((ViewGroup) main.findViewById(R.id.mapFrameLayout)).getChildAt(0), 5, 5);
        settle(500);
        assertTrue(shown() instanceof ShowMapFragment);
        assertEquals("120 Bedford Ave", ((TextView) main.findViewById(R.id.tvToolbarTitle)).getText().toString());
        main.onBackPressed();
        settle(500);
        main.findViewById(R.id.openWebContainer).performClick();
        settle(500);
        Fragment web = shown();
        assertTrue(web instanceof WebViewFragment);
        assertEquals("http://tonys-corner.example", web.getArguments().getString("web"));
    }

    @Test
    public void aCheckInNearTheRestaurantIsSent() throws Exception {
        deviceAt(40.7145, -73.9610); // some 50 m from Tony's
        loggedInAs("ana", "secret11");
        openRestaurant(101);
        main.findViewById(R.id.checkInBtn).performClick();
        settle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You're checked in!"));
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
        assertEquals("Menu", ((TextView) main.findViewById(R.id.tvToolbarTitle)).getText().toString());

        // 25 posts: the dishes grouped by rating. The restaurant says it has menus, but none come.
        String ben = cookieOf("ben", "secret22");
        post(ben, "Oysters", 5, 5);
        post(ben, "Lobster Roll", 4, 5);
        post(ben, "Clam Chowder", 3, 6);
        post(ben, "Fried Calamari", 2, 6);
        server.restaurants().get(3).enable_menus = true;
        loggedInAs("ana", "secret11");
        openRestaurant(104);
        assertNotNull(text("Out of this world"));
        assertNotNull(text("Must Order"));
        assertNotNull(text("Worth trying"));
        ImageView want = ((View) text("Oysters").getParent()).findViewById(R.id.ivWantTry);
        want.performClick();
        settle();
        assertEquals(R.drawable.wanna_try_activated, shadowOf(want.getDrawable()).getCreatedFromResId());
        want.performClick();
        settle();
        assertEquals(R.drawable.white_wanna_try, shadowOf(want.getDrawable()).getCreatedFromResId());
        tap("Oysters");
        settle(500);
        assertEquals("Menu", ((TextView) main.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertNotNull(text("Oysters @ Harbor Oyster Bar"));
    }

    private void openRestaurant(int id) throws Exception {
        Intent link = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.example.com/r/restaurant/" + id + "?r=x"));
        main = (MainActivity) start(link);
        settle(1500);
        assertTrue(shown() instanceof RestaurantFragment);
    }

    /** Logs in on the replacement and gives the session cookie. */
    private String cookieOf(String user, String password) throws Exception {
        loggedInAs(user, password);
        return app.getSharedPreferences(app.getString(R.string.prefs_file_name), Context.MODE_PRIVATE).getString("Cookie", null);
    }

    /** Posts a dish at Harbor Oyster Bar the given number of times, as another member's phone would. */
    private void post(String cookie, String dish, int rating, int times) throws Exception {
        for (int i = 0; i < times; i++) {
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

    private void deviceAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    private static void touch(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tab(int position) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.resturantTabLayout)).getTabAt(position).select();
        settle(500);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    private TextView text(String text) {
        TextView found = find(main.getWindow().getDecorView(), text);
        assertNotNull("no text " + text, found);
        return found;
    }

    /** Taps the text as a finger would: the nearest view that listens for clicks gets it. */
    private void tap(String text) {
        View v = text(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private static void tapLink(TextView view, String link) {
        Spanned s = (Spanned) view.getText();
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class))
            if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(link)) {
                c.onClick(view);
                return;
            }
        throw new AssertionError("no link " + link);
    }

    static void dump(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
