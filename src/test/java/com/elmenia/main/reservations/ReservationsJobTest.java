/*
 * Tests the reservation screen opened from the feed's "R" button with a Manhattan location from
 * ReservationsJobBase. Each test sets a date, a party size, a city, filters or a name search, then
 * reads the restaurant rows and time chips through the base helpers. The tests check that list
 * order follows the provider, that the loading spinner is hidden once results come, that the list
 * still shows when one provider is down, and that the city falls back to the one chosen at
 * sign-up.
 */
package com.elmenia.main.reservations;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.login.activities.SelectCityActivity;
import com.elmenia.login.activities.SuggestedUsersActivity;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.models.Member;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feed "R" — availability from SevenRooms, Resy and OpenTable, by date, party size and city. */
public class ReservationsJobTest extends ReservationsJobBase {
    /**
     * Harbor Oyster Bar appears twice because both SevenRooms and Resy offer it, as the
     * want-to-try filter test shows.
     */
    static final List<String> MANHATTAN = Arrays.asList("Tony's Corner Pizza", "Harbor Oyster Bar", "Nonna Rosa",
            "Sakura Street", "Harbor Oyster Bar");

    @Test
    public void availabilityFollowsDatePartySizeAndCity() throws Exception {
        openReservations("ana", "secret11");
        assertTrue(shown() instanceof NewReservationFragment);
        assertEquals("Manhattan", text(R.id.tvCityName));

        pick(R.id.dateContainer, weekday());
        // Index 3 on the party picker reads "For 4".
        pick(R.id.numberContainer, 3);
        assertEquals("For 4", text(R.id.tvPeopleCount));
        // SevenRooms first (New York and its boroughs), then Resy; each with its times
        assertEquals(MANHATTAN, names());
        assertEquals(View.GONE, view(R.id.large_progress_bar).getVisibility());
        assertEquals("12:00", chipTime(chips(row(0)).get(0)));
        assertEquals("17:30", chipTime(chips(row(3)).get(0)));

        chooseCity("Tel");
        // outside New York no Resy place is near: OpenTable's list alone
        assertEquals("Tel Aviv", text(R.id.tvCityName));
        assertEquals(Arrays.asList("Jaffa Port Fish"), names());
        // The OpenTable row shows its check button, which BookTableJobTest uses to open the
        // OpenTable page.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.checkBtn).getVisibility());
        assertEquals(View.GONE, view(R.id.large_progress_bar).getVisibility());
    }

    @Test
    public void neighbourhoodCuisineAndWannaTryFiltersNarrowTheList() throws Exception {
        openReservations("ana", "secret11");
        pick(R.id.dateContainer, weekday());
        List<View> filters = rows(view(R.id.recyclerFilters));

        // Filter chip 1 opens the neighbourhood filter; chip 2 is cuisine and chip 0 is
        // want-to-try, as used below.
        filters.get(1).performClick();
        settle();
        assertTrue(shown() instanceof HoodFilterFragment);
        List<View> hoods = rows(view(R.id.filtersRecycler));
        // The second neighbourhood is SoHo; choosing it and confirming leaves only Nonna Rosa.
        assertEquals("SoHo", ((TextView) hoods.get(1).findViewById(R.id.tvTitle)).getText().toString());
        hoods.get(1).performClick();
        view(R.id.ivConfirm).performClick();
        settle();
        assertEquals(Arrays.asList("Nonna Rosa"), names());

        view(R.id.btnCancelFilters).performClick();
        settle();
        // Cancelling the filters brings back the full list in its first order.
        assertEquals(MANHATTAN, names());

        rows(view(R.id.recyclerFilters)).get(2).performClick();
        // Opens the cuisine filter with a shorter wait than the others; every row titled Japanese
        // is then tapped.
        settle(300);
        for (View cuisine : rows(view(R.id.filtersRecycler)))
            if (((TextView) cuisine.findViewById(R.id.tvTitle)).getText().toString().equals("Japanese"))
                cuisine.performClick();
        view(R.id.ivConfirm).performClick();
        settle();
        assertEquals(Arrays.asList("Sakura Street"), names());

        view(R.id.btnCancelFilters).performClick();
        settle();
        rows(view(R.id.recyclerFilters)).get(0).performClick();
        settle();
        // ana wants Harbor Oyster Bar: SevenRooms and Resy both offer it
        assertEquals(Arrays.asList("Harbor Oyster Bar", "Harbor Oyster Bar"), names());
    }

    @Test
    public void searchByNameFindsReservablePlacesInTheCity() throws Exception {
        openReservations("ana", "secret11");
        view(R.id.searchByNameBtn).performClick();
        settle();
        assertTrue(shown() instanceof ReservationsSearchPlacesFragment);
        EditText search = view(R.id.etSearch);
        search.setText("sushi bar");
        // Sends the keyboard's search action, the path a user's search key takes, rather than only
        // changing the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // A search with no match shows the no-result view instead of an empty list.
        assertEquals(View.VISIBLE, view(R.id.noResultContainer).getVisibility());

        search.setText("Harbor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        List<View> found = rows(view(R.id.resturantsRecycler));
        assertEquals(1, found.size());
        assertEquals("Harbor Oyster Bar", ((TextView) found.get(0).findViewById(R.id.tvRestaurant)).getText().toString());
        found.get(0).findViewById(R.id.list_item_container).performClick();
        settle();
        assertTrue(shown() instanceof RestaurantFragment);
    }

    @Test
    public void withResyDownSevenRoomsAndOpenTableStillShow() throws Exception {
        openReservations("ana", "secret11");
        // Stopping hosts after the screen opens means the new date's search runs with Resy down,
        // as the test name says.
        hosts.stop();
        pick(R.id.dateContainer, weekday());
        List<String> names = names();
        assertEquals(MANHATTAN.subList(0, 3), names.subList(0, 3));
        // The first three rows keep their SevenRooms order, and the list ends with The Copper
        // Burger rather than the Resy rows.
        assertEquals("The Copper Burger", names.get(names.size() - 1));
        assertEquals(View.GONE, view(R.id.large_progress_bar).getVisibility());
    }

    @Test
    public void withoutAFixTheCityChosenAtSignUpAndTheIpPlaceAreUsed() throws Exception {
        // Only the location permission is granted; unlike openReservations, no GPS fix is set, so
        // the city must come from elsewhere.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loggedInAs("ben", "secret22");
        // The sign-up that leads to the city step has made ben the current member.
        String cookie = app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0).getString("Cookie", null);
        // Loads ben's member record from the server's initiate_session answer and makes it the
        // current member, the state the city step expects after sign-up.
        Member.updateCurrentMember(new Gson().fromJson(call(cookie, "initiate_session", "").getJSONObject("member").toString(), Member.class));
        Activity selectCity = start(new Intent(app, SelectCityActivity.class));
        for (View city : rows((RecyclerView) selectCity.findViewById(R.id.citiesRecycler)))
            if (((TextView) city.findViewById(R.id.tvName)).getText().toString().equals("New York"))
                city.performClick();
        next(SuggestedUsersActivity.class).findViewById(R.id.doneBtn).performClick();
        settle();
        main = next(MainActivity.class);
        settle(1500);
        main.findViewById(R.id.ivR).performClick();
        settle();
        // With no fix, the screen shows the New York city chosen at sign-up, and SevenRooms'
        // Tony's Corner Pizza comes first.
        assertEquals("New York", text(R.id.tvCityName));
        assertEquals("Tony's Corner Pizza", names().get(0));
        assertEquals(View.GONE, view(R.id.large_progress_bar).getVisibility());
    }
}
