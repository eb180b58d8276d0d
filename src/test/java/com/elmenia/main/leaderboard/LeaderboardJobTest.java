/*
 * Drives the Leaderboard tab of the whole app under Robolectric, and checks what it shows against
 * the server's leaderboard answers. openTheTab logs ana in, with or without a last known location
 * in New York, launches the app and selects the tab; every other helper reads the resulting main.
 * Tests seed posts or members first, so the board the app fetches already holds them. Rows are
 * read by scrolling each list position into a laid-out view. Tests cover the three inner tabs and
 * the rules screen, picking a city by hand when no city is known, the screen for a fix whose city
 * is not known, and paging of the week's board.
 */
package com.elmenia.main.leaderboard;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.models.Member;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Leaderboard tab. */
public class LeaderboardJobTest extends JobTest {
    /**
     * View ids of a board row's rank-and-name text and its points text.
     */
    private static final int NAME = R.id.suggested_list_item_username_tv, POINTS = R.id.suggested_list_item_fullname_tv;
    private MainActivity main;

    @Test
    public void thisWeekLastWeekMyResultsAndTheRulesForTheMembersCity() throws Exception {
        String ana = session("ana", "secret11");
        // hana posts six times in New York this week and tops the board.
        String hana = session("hana", "secret88");
        // Six posts, one at each of restaurants 101 to 106, rated 5.
        for (int r = 101; r <= 106; r++) call(hana, "create_post", "restaurant_id=" + r + "&name=Special&rating=5&text=Again");
        openTheTab(true);
        assertEquals("New York", text(R.id.tvLocation));

        // This week: the countdown to Sunday 19:00 in New York, ana pinned with her rank, then the board.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
        // The next Sunday, or today if it is Sunday, at 19:00 New York time; if that hour has
        // passed, a week later. For example, on a Sunday at 20:00 the end is the following Sunday
        // at 19:00.
        ZonedDateTime end = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).truncatedTo(ChronoUnit.DAYS).withHour(19);
        if (!end.isAfter(now)) end = end.plusWeeks(1);
        // Whole days left, as two digits: 3 days 5 hours shows "03".
        assertEquals(String.format("%02d", Duration.between(now, end).toDays()), text(R.id.tvDaysCount));
        assertTrue(text(R.id.tvSecoundsCount).matches("\\d\\d"));
        // City 5843 is the one the app resolves from the New York fix; leaderboard 0 is this
        // week's, with ana's own rank and points.
        JSONObject week = call(ana, "list_leaderboards", "city_id=5843").getJSONArray("leaderboards").getJSONObject(0);
        JSONArray board = call(ana, "list_leaderboard_members", "leaderboard_id=" + week.getInt("id")).getJSONArray("members");
        List<String> rows = rows(R.id.thisWeekRecyclerview, NAME, POINTS);
        assertEquals(week.getInt("rank") + ". ana " + week.getInt("points") + " Points", rows.get(0));
        // The pinned row of ana comes first, so the list has one row more than the board, and
        // board entry i is row i + 1 with rank i + 1.
        assertEquals(board.length() + 1, rows.size());
        for (int i = 0; i < board.length(); i++)
            assertEquals((i + 1) + ". " + board.getJSONObject(i).getString("username") + " "
                    + board.getJSONObject(i).getInt("points") + " Points", rows.get(i + 1));
        assertTrue(rows.contains("1. hana " + board.getJSONObject(0).getInt("points") + " Points"));

        // Last week: ana pinned again, then last week's board.
        tab(1);
        // Leaderboard 1 of the same answer is last week's.
        JSONObject last = call(ana, "list_leaderboards", "city_id=5843").getJSONArray("leaderboards").getJSONObject(1);
        rows = rows(R.id.lastWeekRecyclerView, NAME, POINTS);
        assertEquals(last.getInt("rank") + ". ana " + last.getInt("points") + " Points", rows.get(0));
        assertEquals(call(ana, "list_leaderboard_members", "leaderboard_id=" + last.getInt("id")).getJSONArray("members").length() + 1, rows.size());

        // My results: each past week ana was ranked in, with its dates.
        tab(2);
        // ranked_by=1 limits the answer to the weeks ana was ranked in, one row each on screen.
        JSONArray mine = call(ana, "list_leaderboards", "ranked_by=1&city_id=5843").getJSONArray("leaderboards");
        rows = rows(R.id.myResultsRecycler, R.id.ivDates, R.id.ivSubtitle);
        assertTrue(mine.length() > 0);
        assertEquals(mine.length(), rows.size());
        for (int i = 0; i < mine.length(); i++) {
            int rank = mine.getJSONObject(i).getInt("rank");
            // English ordinal suffix: 11, 12 and 13 take "th" because their tens digit is 1 (112 %
            // 100 / 10 == 1); otherwise the last digit picks it, so 21 gives "st", 22 "nd", 23
            // "rd" and 24 "th".
            String suffix = rank % 100 / 10 == 1 ? "th" : rank % 10 == 1 ? "st" : rank % 10 == 2 ? "nd" : rank % 10 == 3 ? "rd" : "th";
            // Date and subtitle texts joined, such as "Mar 3-Mar 9 2nd Place - 40Points".
            assertTrue(rows.get(i), rows.get(i).matches("[A-Z][a-z]{2} \\d+-[A-Z][a-z]{2} \\d+ " + rank
                    + suffix + " Place - " + mine.getJSONObject(i).getInt("points") + "Points"));
        }

        // The rules screen, and back.
        main.findViewById(R.id.ivLeaderboardRules).performClick();
        String rules = texts(opened(LeaderboardRulesFragment.class).getView());
        // texts joins each visible text with one space, so the screen must show exactly the title
        // then the rules text.
        assertEquals(app.getString(R.string.leaderboard_rules_title) + " " + app.getString(R.string.leaderboard_rules_text), rules);
        main.onBackPressed();
        opened(LeaderboardFragment.class);
    }

    @Test
    public void withNoLocationTheCityIsPickedByHand() throws Exception {
        // ben's post at restaurant 107 puts him on that city's board for this week.
        call(session("ben", "secret22"), "create_post", "restaurant_id=107&name=Sabich&rating=5&text=Lunch");
        openTheTab(false);
        // Nothing is loaded: the header asks for a city and the board is empty.
        assertEquals("Select City", text(R.id.tvLocation));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.thisWeekRecyclerview)).getAdapter().getItemCount());

        // "Current location" with no city known: a toast, and the picker stays.
        main.findViewById(R.id.tvLocation).performClick();
        opened(SearchLocationFragment.class);
        main.findViewById(R.id.currentLocationContainer).performClick();
        settle();
        // Robolectric keeps the latest toast's text; the picker must still be shown after it.
        assertEquals("No location found", ShadowToast.getTextOfLatestToast());
        opened(SearchLocationFragment.class);

        pickCity("Tel", "Tel Aviv");
        assertEquals("Tel Aviv", text(R.id.tvLocation));
        List<String> rows = rows(R.id.thisWeekRecyclerview, NAME);
        // ana's pinned row shows rank 0 in that city, and ben appears at some rank below it.
        assertEquals("0. ana", rows.get(0));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("\\d+\\. ben")));

        // A city where nobody has posted this week: the empty board with its post button.
        main.findViewById(R.id.tvLocation).performClick();
        opened(SearchLocationFragment.class);
        pickCity("Bri", "Bristol");
        assertEquals("Bristol", text(R.id.tvLocation));
        // A city with no board this week shows the empty container and hides the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noLeaderboardsFoundContainer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.thisWeekRecyclerview).getVisibility());
    }

    @Test
    public void aLocationWhoseCityIsNotKnownYetShowsTheNoLocationScreen() throws Exception {
        // A fix has come in, but the lookup of its city has not answered.
        Member.setMemberLocation(new Location(LocationManager.NETWORK_PROVIDER));
        openTheTab(false);
        assertEquals("Select City", text(R.id.tvLocation));
        // The no-location container replaces the whole leaderboard.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noLocationFoundContainer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.leaderboardContainer).getVisibility());
    }

    @Test
    public void thisWeekLoadsTheNextPageAtTheBottomOnce() throws Exception {
        for (int i = 0; i < 30; i++) {
            // A null session signs thirty new members up; each then posts at restaurant 101, so
            // all join the New York board.
            call(null, "create_member", "username=cook" + i + "&email=cook" + i + "@example.com&password=secret99");
            call(session("cook" + i, "secret99"), "create_post", "restaurant_id=101&name=Slice&rating=4&text=Lunch");
        }
        openTheTab(true);
        RecyclerView list = main.findViewById(R.id.thisWeekRecyclerview);
        // The first load shows 26 rows: ana's pinned row and 25 board members.
        assertEquals(26, list.getAdapter().getItemCount());
        JSONObject week = call(session("ana", "secret11"), "list_leaderboards", "city_id=5843").getJSONArray("leaderboards").getJSONObject(0);
        // The board read with a limit of 100, which covers all thirty new members and anyone else
        // on it.
        int all = call(session("ana", "secret11"), "list_leaderboard_members", "leaderboard_id=" + week.getInt("id") + "&limit=100")
                .getJSONArray("members").length();

        scrollToTheEnd(list);
        List<String> rows = rows(R.id.thisWeekRecyclerview, NAME);
        // After one scroll to the end, every member is shown plus the pinned row; row 26, the
        // first of the next page, has rank 26.
        assertEquals(all + 1, rows.size());
        assertEquals("26. ", rows.get(26).substring(0, 4));
        scrollToTheEnd(list);
        // A second scroll to the end must not load or repeat anything, so the rows stay the same.
        assertEquals(rows, rows(R.id.thisWeekRecyclerview, NAME));
    }

    private void scrollToTheEnd(RecyclerView list) throws Exception {
        // Lays out from the top first so the list has rows to scroll over, then one long scroll
        // reaches the bottom and the settle lets the next page load.
        list.scrollToPosition(0);
        layout(list);
        list.scrollBy(0, 1000000);
        settle();
    }

    /** Types into the city picker and taps the city among the results. */
    private void pickCity(String typed, String city) throws Exception {
        ((TextView) main.findViewById(R.id.etSearch)).setText(typed);
        // Settles so the search results for the typed text arrive before the rows are read.
        settle();
        RecyclerView cities = main.findViewById(R.id.citiesRecycler);
        layout(cities);
        // Clicks the first row whose city name matches exactly, which must return to the
        // leaderboard; no match fails the test.
        for (int i = 0; i < cities.getAdapter().getItemCount(); i++) {
            View row = cities.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.tvCityName)).getText().toString().equals(city)) {
                row.findViewById(R.id.list_item_container).performClick();
                opened(LeaderboardFragment.class);
                return;
            }
        }
        throw new AssertionError("no city " + city);
    }

    // ---- the user's steps

    /** Logs ana in, with or without a location in New York, and taps the Leaderboard tab. */
    private void openTheTab(boolean located) throws Exception {
        // A last known network fix near 40.73, -73.99 with fine location allowed and GPS enabled;
        // without it the app has no location at all.
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location l = new Location(LocationManager.NETWORK_PROVIDER);
            l.setLatitude(40.73);
            l.setLongitude(-73.99);
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        }
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        ((TabLayout) main.findViewById(R.id.activity_main_bottom_tabs)).getTabAt(3).select();
        opened(LeaderboardFragment.class);
    }

    private void tab(int index) throws Exception {
        ((TabLayout) main.findViewById(R.id.leaderboardTabLayout)).getTabAt(index).select();
        settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Settles, then fails with the fragment actually shown unless the main frame holds the given
     * class, and returns it typed.
     */
    private <T extends Fragment> T opened(Class<T> cls) throws Exception {
        settle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        assertTrue(String.valueOf(f), cls.isInstance(f));
        return cls.cast(f);
    }

    /** The texts of each row of a list, brought into view in turn. */
    private List<String> rows(int id, int... texts) {
        RecyclerView list = main.findViewById(id);
        List<String> rows = new ArrayList<>();
        // Each position is scrolled to and laid out, because only laid-out rows have a view
        // holder; the given texts of a row are joined with single spaces.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            StringBuilder t = new StringBuilder();
            for (int text : texts) t.append(t.length() > 0 ? " " : "").append(((TextView) row.findViewById(text)).getText());
            rows.add(t.toString());
        }
        return rows;
    }

    private static void layout(RecyclerView list) {
        // A fixed 480 by 800 pixel measure and layout makes the list bind its view holders, which
        // it does not do here unless measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static String texts(View v) {
        // Hidden and gone views count as empty; a TextView gives its own text without looking
        // inside, and groups join their children's non-empty texts with single spaces in child
        // order.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() > 0 ? " " : "").append(t);
            }
        return s.toString();
    }
}
