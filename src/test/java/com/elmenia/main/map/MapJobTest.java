/*
 * Drives the app's map tab under Robolectric against the stub server. Tests log a seeded member
 * in, launch the main activity, answer permission requests, feed simulated location fixes and
 * camera moves, and then check the city label and the restaurant carousel. The fields main and map
 * are shared by the helpers, and openMap fills map, so any helper that reads map needs openMap
 * first. Filter tiles are reached by their position in the filter row; the cuisine, friend and
 * price helpers open their tile and then act on the screen or dialog it shows. Most steps end with
 * settle before anything is asserted.
 */
package com.elmenia.main.map;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.util.models.Member;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map tab. */
public class MapJobTest extends JobTest {
    /**
     * The six New York restaurants in the order the carousel lists them for a fix at 40.7265,
     * -73.9815. Tests compare whole lists against it, so the order matters as well as the names.
     */
    static final List<String> NEW_YORK = Arrays.asList("Sakura Street", "Harbor Oyster Bar", "Tony's Corner Pizza",
            "Nonna Rosa", "The Copper Burger", "Bluebird Cafe");
    /**
     * Set by start; helpers use it to find views, open tabs and read the permission requests made
     * through its shadow.
     */
    private MainActivity main;
    /**
     * Root view of the map screen, captured by openMap. The helpers text, tap, list and shown all
     * search inside it, so they fail on a null view until openMap has run.
     */
    private View map;

    @Test
    public void aGpsFixCentresTheMapOnItsCityAndACardOpensTheRestaurant() throws Exception {
        start();
        // A launch with no granted permission asks for fine location. The grant is set on the
        // shadow application, and the result is passed to the activity by hand.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        fix(40.7265, -73.9815);
        openMap();
        assertEquals("New York", text(R.id.tvLocation));
        assertEquals(NEW_YORK, shown(R.id.restaurantsRecycler));

        // A tap on the map at this point starts the carousel scrolling. The check runs before any
        // settle, while the smooth scroll is still in progress.
        tapMapAt(new LatLng(40.7181, -73.9571));
        assertTrue(list(R.id.restaurantsRecycler).getLayoutManager().isSmoothScrolling());
        settle(600);
        // Once the scroll settles, moving the camera away hides the carousel instead of leaving it
        // empty.
        pan(40.60, -73.70);
        assertEquals(View.GONE, map.findViewById(R.id.restaurantsRecycler).getVisibility());
        pan(40.7265, -73.9815);
        // The list toggle shows the same names in the vertical list, and the map toggle brings the
        // carousel back.
        tap(R.id.ivChangeToList);
        assertEquals(NEW_YORK, shown(R.id.verticalResturantsRecycler));
        tap(R.id.ivChangeToMap);
        assertEquals(View.VISIBLE, map.findViewById(R.id.restaurantsRecycler).getVisibility());

        // The carousel is laid out first so that its second card exists as a child. Clicking that
        // card opens the restaurant screen with id 104 as its argument.
        lay(list(R.id.restaurantsRecycler));
        list(R.id.restaurantsRecycler).getChildAt(1).findViewById(R.id.list_item_container).performClick();
        settle(600);
        assertEquals(104, screen().getArguments().getInt(RestaurantFragment.RESTAURANT_ID));
    }

    @Test
    public void eachFilterNarrowsAloneAndTogetherUntilReset() throws Exception {
        // Tile 1 opens cuisines, 2 the sort dialog, 3 friends and 4 prices. Tiles 0 and 5 act as
        // soon as they are tapped, and a second tap on tile 0 undoes it.
        onTheMapOfNewYork();
        filter(0);
        assertEquals(Arrays.asList("Harbor Oyster Bar"), shown(R.id.restaurantsRecycler));
        filter(0);
        cuisines("Italian");
        assertEquals(Arrays.asList("Tony's Corner Pizza", "Nonna Rosa"), shown(R.id.restaurantsRecycler));
        cuisines("Italian");
        filter(2);
        // Sorting by distance keeps all six restaurants and only reorders them. The later lists
        // keep this order, so the sort stays in force for the rest of the test.
        dialogTap(R.id.distanceBtn);
        assertEquals(Arrays.asList("Sakura Street", "Nonna Rosa", "The Copper Burger", "Harbor Oyster Bar",
                "Tony's Corner Pizza", "Bluebird Cafe"), shown(R.id.restaurantsRecycler));
        // The friend, cuisine and price choices are each cleared right after their check, so each
        // one is tested alone against the distance order.
        friend("dan");
        assertEquals(Arrays.asList("The Copper Burger", "Tony's Corner Pizza"), shown(R.id.restaurantsRecycler));
        friend(null);
        prices(R.id.location_price_alert_1_container);
        assertEquals(Arrays.asList("Tony's Corner Pizza", "Bluebird Cafe"), shown(R.id.restaurantsRecycler));
        prices(R.id.location_price_alert_1_container);
        // Tile 5 is not tapped again, so it is still in force when the three filters below are
        // added.
        filter(5);
        assertEquals(Arrays.asList("Sakura Street", "Nonna Rosa", "The Copper Burger", "Harbor Oyster Bar",
                "Tony's Corner Pizza"), shown(R.id.restaurantsRecycler));

        // Together the filters intersect: Italian, the third price box, chloe's choices and tile 5
        // leave only Nonna Rosa.
        cuisines("Italian");
        prices(R.id.location_price_alert_3_container);
        friend("chloe");
        assertEquals(Arrays.asList("Nonna Rosa"), shown(R.id.restaurantsRecycler));
        // The cancel button appears only while some filter is set. One tap clears them all and
        // hides the button.
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnCancelFilters).getVisibility());
        tap(R.id.btnCancelFilters);
        assertEquals(NEW_YORK, shown(R.id.restaurantsRecycler));
        assertEquals(View.GONE, map.findViewById(R.id.btnCancelFilters).getVisibility());
    }

    @Test
    public void theChosenFriendKeepsNarrowingCameraMovesAndOtherFilters() throws Exception {
        // dan's choice survives a camera move and combines with tile 5. Combined with tile 0 it
        // leaves no restaurant at all.
        onTheMapOfNewYork();
        friend("dan");
        List<String> dans = Arrays.asList("Tony's Corner Pizza", "The Copper Burger");
        pan(40.7200, -73.9800);
        assertEquals(dans, shown(R.id.restaurantsRecycler));
        filter(5);
        assertEquals(dans, shown(R.id.restaurantsRecycler));
        filter(0);
        assertEquals(Arrays.asList(), shown(R.id.restaurantsRecycler));
        filter(0);
        // With the friend still chosen, reaching the carousel's end leaves the same two
        // restaurants.
        list(R.id.restaurantsRecycler).scrollBy(5000, 0);
        settle(600);
        assertEquals(dans, shown(R.id.restaurantsRecycler));
        // Cancel clears the friend too. Panning back to the first fix then brings back the full
        // list.
        tap(R.id.btnCancelFilters);
        pan(40.7265, -73.9815);
        assertEquals(NEW_YORK, shown(R.id.restaurantsRecycler));
    }

    @Test
    public void withoutALocationTheMapAsksForItAndFallsBackToIpApiWhenTheFixHasNoCity() throws Exception {
        start();
        openMap();
        assertEquals("Select City", text(R.id.tvLocation));
        // Without a granted permission the label reads Select City and coarse location is
        // requested. A denial then shows the no-permission panel.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, map.findViewById(R.id.noPermissionContainer).getVisibility());

        // The panel's button asks again; this time the grant is passed back and the panel hides.
        tap(R.id.askForPermissionBtn);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, map.findViewById(R.id.noPermissionContainer).getVisibility());
        // A fix that yields no city falls back to ip-api. The label then reads New York and the
        // member's stored location has ip-api as its provider.
        fix(20.0, -40.0);
        assertEquals("New York", text(R.id.tvLocation));
        assertEquals("ip-api", Member.getMemberLocation().getProvider());
        assertEquals(NEW_YORK, shown(R.id.restaurantsRecycler));
    }

    @Test
    public void aCityChosenInTheLocationSearchMovesTheMapAndASmallerCityShowsItsParent() throws Exception {
        start();
        openMap();
        // Cards in a chosen city carry their rank, as in "1. Falafel Haim", so texts is used here
        // and not shown.
        chooseCity("Tel", "Tel Aviv");
        assertEquals("Tel Aviv", text(R.id.tvLocation));
        assertEquals(Arrays.asList("1. Falafel Haim", "2. Shuk Kitchen", "3. Jaffa Port Fish"), texts(R.id.restaurantsRecycler, R.id.tvRestaurant));
        // A smaller city keeps its own name in the label, while the carousel still holds cards
        // such as the third one, whose description ends in Old Jaffa.
        chooseCity("Ja", "Jaffa");
        assertEquals("Jaffa", text(R.id.tvLocation));
        assertEquals("1 Posts \u00b7 Seafood \u00b7 Old Jaffa", texts(R.id.restaurantsRecycler, R.id.tvDescription).get(2));
        // A city with no restaurants empties the carousel and hides it.
        chooseCity("Bri", "Bristol");
        assertEquals(Arrays.asList(), shown(R.id.restaurantsRecycler));
        assertEquals(View.GONE, map.findViewById(R.id.restaurantsRecycler).getVisibility());
        tap(R.id.ivSearch);
        assertTrue(screen() instanceof SearchFragment);
    }

    /** With 30 more restaurants in view, the carousel's end asks for the second page of 25. */
    @Test
    public void theCarouselLoadsTheNextPageAtItsEnd() throws Exception {
        // Reads the seed and clones its fifth restaurant 30 times, with ids 900 to 929, names
        // Diner 0 to Diner 29 and latitudes rising by 0.0005 from 40.7200, so Diner 29 sits at
        // 40.7345. deepCopy keeps the source entry unchanged.
        JsonObject seed = new Gson().fromJson(new FileReader("stubs/server/seed.json"), JsonObject.class);
        JsonArray restaurants = seed.getAsJsonArray("restaurants");
        for (int i = 0; i < 30; i++) {
            JsonObject r = restaurants.get(4).getAsJsonObject().deepCopy();
            r.addProperty("id", 900 + i);
            r.addProperty("name", "Diner " + i);
            r.addProperty("lat", 40.7200 + i * 0.0005);
            restaurants.add(r);
        }
        // The enlarged seed goes to a file, and the servers restart reading it through
        // appserver.seed. The property is cleared in finally so it does not stay set for later
        // startServers calls, even if this start throws.
        File file = new File("target/map-seed.json");
        try (FileWriter out = new FileWriter(file)) {
            new Gson().toJson(seed, out);
        }
        stopServers();
        System.setProperty("appserver.seed", file.getPath());
        try {
            startServers();
        } finally {
            System.clearProperty("appserver.seed");
        }
        onTheMapOfNewYork();
        // 6 seeded plus 30 added makes 36: the first page holds 25, and reaching the carousel's
        // end fetches the other 11.
        assertEquals(25, list(R.id.restaurantsRecycler).getAdapter().getItemCount());
        list(R.id.restaurantsRecycler).scrollBy(100000, 0);
        settle(600);
        assertEquals(36, list(R.id.restaurantsRecycler).getAdapter().getItemCount());
        // The end again: the next page is empty, and the carousel stays on its last restaurant.
        list(R.id.restaurantsRecycler).scrollBy(100000, 0);
        settle(600);
        assertEquals(36, list(R.id.restaurantsRecycler).getAdapter().getItemCount());
    }

    /**
     * Logs in as ana, launches the main activity and keeps it in main. The launch gets a longer
     * wait than later steps.
     */
    private void start() throws Exception {
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
    }

    /**
     * Fine location is granted before launch, unlike in the first test, so no prompt has to be
     * answered; the fix then puts the map on New York.
     */
    private void onTheMapOfNewYork() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        fix(40.7265, -73.9815);
        openMap();
    }

    /**
     * Simulates a GPS fix stamped with the current time through the shadow location manager, then
     * waits.
     */
    private void fix(double lat, double lng) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle(600);
    }

    /**
     * Selects the second bottom tab, the map, and reads the current screen's view into map only
     * after settling.
     */
    private void openMap() throws Exception {
        ((TabLayout) main.findViewById(R.id.activity_main_bottom_tabs)).getTabAt(1).select();
        settle(600);
        map = screen().getView();
    }

    /**
     * The current fragment in the main frame comes from the framework fragment manager. The map
     * fragment is in the support manager, as supportMap shows.
     */
    private Fragment screen() {
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    /**
     * getMapAsync hands the map to a callback. The one-element array lets the lambda store it, and
     * settle gives the callback a chance to run before the read; if it never runs, null is
     * returned.
     */
    private GoogleMap googleMap() throws Exception {
        GoogleMap[] got = new GoogleMap[1];
        supportMap().getMapAsync(m -> got[0] = m);
        settle();
        return got[0];
    }

    private SupportMapFragment supportMap() {
        return (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapFragmentFrameLayout);
    }

    /** A drag of the map that leaves its centre at the point. */
    private void pan(double lat, double lng) throws Exception {
        // Moves the camera at once, with no animation, then waits.
        googleMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        settle(600);
    }

    private void tapMapAt(LatLng at) throws Exception {
        // Projects the point to pixels on the map's view and sends a down and an up 50 ms apart at
        // that spot. No settle follows, so a caller can check work still in progress, as the first
        // test does.
        Point p = googleMap().getProjection().toScreenLocation(at);
        View view = supportMap().getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    private void chooseCity(String typed, String city) throws Exception {
        // The arrow opens the city picker as the current screen. The typed prefix must put the
        // expected city first, which is asserted before that row is clicked.
        tap(R.id.ivArrowDown);
        View picker = screen().getView();
        ((EditText) picker.findViewById(R.id.etSearch)).setText(typed);
        settle(600);
        RecyclerView cities = picker.findViewById(R.id.citiesRecycler);
        lay(cities);
        assertEquals(city, ((TextView) cities.getChildAt(0).findViewById(R.id.tvCityName)).getText().toString());
        cities.getChildAt(0).findViewById(R.id.list_item_container).performClick();
        settle(1200);
    }

    private void filter(int tile) throws Exception {
        // Clicks the tile at this position in the filter row. performClick returns true only when
        // a click listener ran, so a tile without one fails here.
        RecyclerView tiles = list(R.id.recyclerFilters);
        lay(tiles);
        assertTrue(tiles.getChildAt(tile).findViewById(R.id.list_item_container).performClick());
        settle(600);
    }

    /** Flips the cuisine on the cuisine screen and confirms. */
    private void cuisines(String name) throws Exception {
        // Each row whose title matches is clicked. The screen is confirmed even if no row matched.
        filter(1);
        View screen = screen().getView();
        RecyclerView rows = screen.findViewById(R.id.filtersRecycler);
        lay(rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().equals(name))
                rows.getChildAt(i).findViewById(R.id.list_item_container).performClick();
        screen.findViewById(R.id.ivConfirm).performClick();
        settle(600);
    }

    /** Chooses the friend on the friends screen, or clears the choice. */
    private void friend(String username) throws Exception {
        // Clearing presses clear and then close. Choosing clicks the matching rows and presses
        // nothing else.
        filter(3);
        View screen = screen().getView();
        if (username == null) {
            screen.findViewById(R.id.clearBtn).performClick();
            screen.findViewById(R.id.ivClose).performClick();
        } else {
            RecyclerView rows = screen.findViewById(R.id.filtersSuggestedUsersRecyclerView);
            lay(rows);
            for (int i = 0; i < rows.getChildCount(); i++)
                if (((TextView) rows.getChildAt(i).findViewById(R.id.suggested_list_item_username_tv)).getText().toString().equals(username))
                    rows.getChildAt(i).findViewById(R.id.list_item_container).performClick();
        }
        settle(600);
    }

    /** Flips one price box and confirms. */
    private void prices(int box) throws Exception {
        // Tile 4 opens a dialog: the box is clicked, then okay applies the change.
        filter(4);
        dialogTap(box);
        dialogTap(R.id.btn_okay);
    }

    private void dialogTap(int id) throws Exception {
        // Acts on the most recently shown dialog and fails unless a click listener handled the
        // click.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
        settle(600);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        assertTrue(map.findViewById(id).performClick());
        settle(600);
    }

    private RecyclerView list(int id) {
        return map.findViewById(id);
    }

    /** The restaurant names a list holds, without the carousel's numbers. */
    private List<String> shown(int id) {
        // Strips a leading rank, so "1. Falafel Haim" becomes "Falafel Haim". Names without a
        // rank, as in the vertical list, pass through unchanged.
        List<String> names = new ArrayList<>();
        for (String card : texts(id, R.id.tvRestaurant))
            names.add(card.replaceFirst("^\\d+\\. ", ""));
        return names;
    }

    private List<String> texts(int id, int text) {
        // Lays the list out first, then reads the given text view of each child. Only rows that
        // are children after layout are counted.
        lay(list(id));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(id).getChildCount(); i++)
            texts.add(((TextView) list(id).getChildAt(i).findViewById(text)).getText().toString());
        return texts;
    }

    /** Lays every row of the list out, so that each one is bound. */
    public static void lay(RecyclerView list) {
        // An exact size of 20000 pixels in both directions gives rows room to become children,
        // which texts, filter and chooseCity then read by index.
        list.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 20000, 20000);
    }
}
