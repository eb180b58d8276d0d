/*
 * Drives the search screen end to end under Robolectric as user ana. Each test opens search from
 * the feed's search icon, types into etSearch and presses the keyboard's search key, switches
 * between the four tabs and taps rows or buttons. It then checks the fragment shown in
 * activity_main_frame_layout and the texts of the laid-out rows. Each helper that acts on the UI
 * ends with settle, so posted work and server replies land before the next assertion. openSearch
 * must run first in each test, because it sets main, which every other helper reads.
 */
package com.elmenia.main.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.map.MapJobTest;
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, from the feed's search icon. */
public class SearchJobTest extends JobTest {
    /**
     * Set by openSearch and read by every helper; it is null until openSearch has run.
     */
    private MainActivity main;

    @Before
    public void signedOutOfFacebook() throws Exception {
        // Clears any Facebook token a previous test left, so tapping the Facebook suggestion
        // starts the sign-in activity, as the third test expects.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void eachTabFindsItsKindAndOpensWhatIsTapped() throws Exception {
        openSearch();
        search("oyster");
        // Only one place matches "oyster"; tapping it opens the restaurant screen with 104 as its
        // RESTAURANT_ID argument.
        assertEquals(Arrays.asList("Harbor Oyster Bar"), rows(R.id.placesRecycler, R.id.tvRestaurant));
        tapRow(R.id.placesRecycler, 0);
        assertEquals(104, screen().getArguments().getInt(RestaurantFragment.RESTAURANT_ID));
        back();

        tab(1);
        search("slice");
        // No text is read from dish rows: passing 0 to rows gives one blank string per row, so
        // only the count of one is checked.
        assertEquals(1, rows(R.id.dishesRecycler, 0).size());
        // tapRow clicks the dish row's postImageView, which opens the post in UsersFragmentLinear.
        tapRow(R.id.dishesRecycler, 0);
        assertTrue(screen() instanceof UsersFragmentLinear);
        back();

        tab(2);
        search("night");
        assertEquals(Arrays.asList("Date night NYC"), rows(R.id.listsRecycler, R.id.tvRestaurant));
        tapRow(R.id.listsRecycler, 0);
        assertTrue(screen() instanceof ResturantsListFragment);
        // The list screen gets the tapped list's name through its "list_name" argument.
        assertEquals("Date night NYC", screen().getArguments().getString("list_name"));
        back();

        tab(3);
        search("an");
        // "an" matches ana, dan and hana; row 2 is hana, whose profile opens with USER_ID 8.
        assertEquals(Arrays.asList("ana", "dan", "hana"), rows(R.id.usersRecyclerView, R.id.suggested_list_item_username_tv));
        tapRow(R.id.usersRecyclerView, 2);
        assertEquals(8, screen().getArguments().getInt("USER_ID"));
    }

    @Test
    public void noMatchShowsTheEmptyViewAndNoTextBringsTheSuggestionsBack() throws Exception {
        openSearch();
        int[] lists = {R.id.placesRecycler, R.id.dishesRecycler, R.id.listsRecycler, R.id.usersRecyclerView};
        // Runs the same check on each of the four tabs, pairing the tab index with its list in
        // lists.
        for (int tab = 0; tab < 4; tab++) {
            tab(tab);
            search("zzz");
            assertEquals(View.VISIBLE, tabView().findViewById(R.id.noResultContainer).getVisibility());
            assertEquals(View.GONE, tabView().findViewById(lists[tab]).getVisibility());
            // Text of only spaces counts as no text, so the empty view goes away again.
            search("  ");
            assertEquals(View.GONE, tabView().findViewById(R.id.noResultContainer).getVisibility());
        }
        // After the loop the People tab (index 3) is shown. Its searchRecylcer offers the two
        // people sources, then the recent-searches header and the delete row.
        assertEquals(Arrays.asList("Facebook", "Tastebuds", "RECENT SEARCHES", "Delete search history"),
                rows(R.id.searchRecylcer, R.id.tvText));
    }

    @Test
    public void peopleComeFromTastebudsAndFacebookFriendsAndAreFollowedFromTheResults() throws Exception {
        openSearch();
        tab(3);
        // Row 1 is Tastebuds; its list holds eva, hana and gil, and hana (row 1) is not followed
        // yet.
        tapRow(R.id.searchRecylcer, 1);
        assertEquals(Arrays.asList("eva", "hana", "gil"), rows(R.id.usersRecyclerView, R.id.suggested_list_item_username_tv));
        assertEquals("FOLLOW", rows(R.id.usersRecyclerView, R.id.suggested_list_item_is_followed_btn).get(1));
        RecyclerView people = tabView().findViewById(R.id.usersRecyclerView);
        people.getChildAt(1).findViewById(R.id.suggested_list_item_is_followed_btn).performClick();
        // The follow goes to the server; settle lets its reply arrive before the next search.
        settle(600);

        search("hana");
        // Searching for hana again shows that the follow held.
        assertEquals(Arrays.asList("FOLLOWING"), rows(R.id.usersRecyclerView, R.id.suggested_list_item_is_followed_btn));

        // Clearing the text brings the suggestions back. Row 0 is Facebook, which with no token
        // starts the SDK's sign-in activity for a result.
        main.findViewById(R.id.btn_clear).performClick();
        tapRow(R.id.searchRecylcer, 0);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", signIn.intent.getComponent().getClassName());
        signInToFacebook(signIn.intent, "fb-token-ana", "fb-1001");
        List<String> friends = Arrays.asList("chloe");
        // Polls up to 100 times, 100 ms each (about ten seconds), until the friend list reads just
        // chloe; the next assert reports what was shown if it never does.
        for (int i = 0; i < 100 && !friends.equals(rows(R.id.usersRecyclerView, R.id.suggested_list_item_username_tv)); i++)
            settle(100); // the Facebook SDK's request runs on a thread of its own
        assertEquals(friends, rows(R.id.usersRecyclerView, R.id.suggested_list_item_username_tv));
        assertEquals(Arrays.asList("FOLLOWING"), rows(R.id.usersRecyclerView, R.id.suggested_list_item_is_followed_btn));
    }

    @Test
    public void recentSearchesAreKeptAndDeleted() throws Exception {
        openSearch();
        search("oyster");
        tapRow(R.id.placesRecycler, 0);
        // The first back leaves the restaurant screen and the second leaves search, so reopening
        // shows the suggestions with the new recent search.
        back();
        back();
        reopenSearch();
        // Row 0 is Popular, row 1 the header, row 2 the saved place and row 3 the delete row.
        assertEquals(Arrays.asList("Popular", "RECENT SEARCHES", "Harbor Oyster Bar", "Delete search history"),
                rows(R.id.placesRecycler, R.id.tvText));
        tapRow(R.id.placesRecycler, 2);
        assertEquals(104, screen().getArguments().getInt(RestaurantFragment.RESTAURANT_ID));
        back();
        // Row 3 deletes the history, so the saved place drops out, and the deletion still holds
        // after search is reopened.
        tapRow(R.id.placesRecycler, 3);
        List<String> none = Arrays.asList("Popular", "RECENT SEARCHES", "Delete search history");
        assertEquals(none, rows(R.id.placesRecycler, R.id.tvText));
        back();
        reopenSearch();
        assertEquals(none, rows(R.id.placesRecycler, R.id.tvText));
    }

    @Test
    public void aCityChosenThroughTheLocationSearchNarrowsTheSearchAndIsRemembered() throws Exception {
        openSearch();
        search("the");
        // With no city chosen, both places match "the".
        assertEquals(Arrays.asList("The Copper Burger", "The Crown Pie Room"), rows(R.id.placesRecycler, R.id.tvRestaurant));
        main.findViewById(R.id.tvLocation).performClick();
        settle(600);
        // On the location screen, tapping currentLocationContainer moves on to
        // SearchLocationFragment, where city names are searched.
        screen().getView().findViewById(R.id.currentLocationContainer).performClick();
        settle(600);
        assertTrue(screen() instanceof SearchLocationFragment);

        ((EditText) screen().getView().findViewById(R.id.etSearch)).setText("Lon");
        // The city search runs when the text changes, with no search key pressed.
        settle(600);
        RecyclerView cities = screen().getView().findViewById(R.id.citiesRecycler);
        assertEquals(Arrays.asList("London"), texts(cities, R.id.tvCityName));
        cities.getChildAt(0).findViewById(R.id.list_item_container).performClick();
        settle(600);
        assertEquals("London", ((TextView) main.findViewById(R.id.tvLocation)).getText().toString());
        // Picking London puts it in tvLocation and switches the place suggestions to the London
        // set; only the first four rows are checked.
        assertEquals(Arrays.asList("Popular", "Michelin Star", "The Infatuation", "Pubs"),
                rows(R.id.placesRecycler, R.id.tvText).subList(0, 4));
        search("the");
        // With London chosen, only the London place matches.
        assertEquals(Arrays.asList("The Crown Pie Room"), rows(R.id.placesRecycler, R.id.tvRestaurant));

        main.findViewById(R.id.tvLocation).performClick();
        settle(600);
        // London was remembered: it heads the location screen's recent list, and tapping it goes
        // straight back to SearchFragment.
        RecyclerView recent = screen().getView().findViewById(R.id.searchRecylcer);
        assertEquals(Arrays.asList("London", "Delete search history"), texts(recent, R.id.tvText));
        recent.getChildAt(0).findViewById(R.id.list_item_container).performClick();
        settle(600);
        assertTrue(screen() instanceof SearchFragment);
    }

    /** The sign-in service hands back a signed-in result for the seeded Facebook user. */
    private void signInToFacebook(Intent signIn, String token, String userId) throws Exception {
        // Pulls out the login request the SDK put in the sign-in intent, because the result has to
        // be built from that same request.
        Parcelable request = signIn.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public, so it is looked up by reflection with the request's
        // runtime class and made accessible. It is static, so it is invoked with a null receiver.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The token carries the app's own Facebook app id and grants only user_friends; the five
        // trailing nulls leave the other fields unset.
        AccessToken accessToken = new AccessToken(token, app.getString(R.string.facebook_app_id), userId,
                Arrays.asList("user_friends"), null, null, null, null, null);
        // Delivers RESULT_OK to main as the answer to this very sign-in intent, with the result
        // parcel under the SDK's LoginFragment result key.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken)));
        settle(600);
    }

    private void openSearch() throws Exception {
        // Logs in as ana, starts MainActivity and allows 1500 ms for the feed to load before the
        // search icon is tapped.
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        reopenSearch();
    }

    private void reopenSearch() throws Exception {
        // performClick returns true only when the view has a click listener, so this fails at once
        // if the current screen's search icon is not wired.
        assertTrue(screen().getView().findViewById(R.id.ivSearch).performClick());
        settle(600);
    }

    private Fragment screen() {
        // Returns whichever fragment currently fills the main frame.
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    private void back() throws Exception {
        main.onBackPressed();
        settle(600);
    }

    private View tabView() {
        // The search tabs render inside searchFrameLayout, so rows and empty views are looked up
        // there to reach the shown tab's views.
        return main.findViewById(R.id.searchFrameLayout);
    }

    private void tab(int i) throws Exception {
        ((TabLayout) main.findViewById(R.id.search_tabLayout)).getTabAt(i).select();
        settle(600);
    }

    /** Types the text and presses the keyboard's search key. */
    private void search(String text) throws Exception {
        EditText field = main.findViewById(R.id.etSearch);
        field.setText(text);
        // Calls onEditorAction directly, as the search key would, so the query runs without a soft
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(600);
    }

    private void tapRow(int list, int i) throws Exception {
        RecyclerView rows = tabView().findViewById(list);
        // Rows exist only after layout; lay makes sure child i is there to click.
        MapJobTest.lay(rows);
        View row = rows.getChildAt(i);
        // Dish rows respond on their image; every other list responds on list_item_container.
        View target = row.findViewById(list == R.id.dishesRecycler ? R.id.postImageView : R.id.list_item_container);
        assertTrue(target.performClick());
        settle(600);
    }

    /** The texts that a list of the shown tab holds (0: one per row). */
    private List<String> rows(int list, int text) {
        return texts(tabView().findViewById(list), text);
    }

    private static List<String> texts(RecyclerView rows, int text) {
        MapJobTest.lay(rows);
        List<String> out = new ArrayList<>();
        // Reads the laid-out children in order; text 0 gives an empty string per row, so callers
        // can count rows without naming a text view.
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add(text == 0 ? "" : ((TextView) rows.getChildAt(i).findViewById(text)).getText().toString());
        return out;
    }
}
