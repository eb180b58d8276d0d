/*
 * Checks the wanna-try screen. With a Tel Aviv fix it shows that city's wanted restaurants, which
 * the neighborhood and cuisine filters narrow, the cancel button restores, the sort dialog
 * reorders and the location picker swaps for another city's. A member with no wanted restaurants
 * gets an empty panel whose button leads to the feed.
 */
package com.elmenia.main.my_profile;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elmenia.R;
import com.elmenia.main.DrawerJob;
import com.elmenia.main.feed.FeedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wanna try. */
public class WannaTryJobTest extends DrawerJob {
    /**
     * Rows join fields with |. Falafel Haim's row also shows the dish count, while Shuk Kitchen's
     * shows only its name.
     */
    private static final String SHUK = "Shuk Kitchen", FALAFEL = "Falafel Haim | You wanna try 1 dish here";

    @Test
    public void wantedRestaurantsOfACityWithTheHoodCuisineAndSortFilters() throws Exception {
        // Ana is in Tel Aviv; she wants two places there and one in New York.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is simulated before start, so the screen opens on Tel Aviv.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.0853);
        here.setLongitude(34.7818);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        start("ana", "secret11");
        openRow(R.id.drawerWannaTryBtn);
        assertEquals("Tel Aviv", text(R.id.tvLocation));
        assertEquals(Arrays.asList(SHUK, FALAFEL), rows(R.id.resturantsRecycler));

        tapRow(R.id.recyclerFilters, 2); // Hood
        // Each neighborhood row shows a count. Checking the first and confirming keeps only Shuk
        // Kitchen and shows the cancel button.
        assertEquals(Arrays.asList("Florentin | 1", "Neve Tzedek | 1"), rows(R.id.neighborhoodsRecycler));
        row(R.id.neighborhoodsRecycler, 0).findViewById(R.id.checkbox).performClick();
        tap(R.id.ivConfirm);
        assertEquals(Arrays.asList(SHUK), rows(R.id.resturantsRecycler));
        assertEquals(View.VISIBLE, view(R.id.btnCancelFilters).getVisibility());

        tapRow(R.id.recyclerFilters, 0); // Cuisine
        // Only one cuisine row is offered, and choosing it leaves the list unchanged.
        assertEquals(Arrays.asList("Middle Eastern | 1"), rows(R.id.filtersRecycler));
        row(R.id.filtersRecycler, 0).findViewById(R.id.checkbox).performClick();
        tap(R.id.ivConfirm);
        assertEquals(Arrays.asList(SHUK), rows(R.id.resturantsRecycler));

        // Cancel clears both filters and hides itself.
        tap(R.id.btnCancelFilters);
        assertEquals(Arrays.asList(SHUK, FALAFEL), rows(R.id.resturantsRecycler));
        assertEquals(View.GONE, view(R.id.btnCancelFilters).getVisibility());

        tapRow(R.id.recyclerFilters, 1); // Sort: by name
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        settle(500);
        assertEquals(Arrays.asList(FALAFEL, SHUK), rows(R.id.resturantsRecycler));

        tap(R.id.changeLocationContainer);
        // Cities are listed with how many wanted places each holds. Choosing New York switches
        // both the label and the list.
        assertEquals(Arrays.asList("New York | 1", "Tel Aviv | 2"), rows(R.id.locationsRecycler));
        tapRow(R.id.locationsRecycler, 0);
        assertEquals("New York", text(R.id.tvLocation));
        assertEquals(Arrays.asList("Harbor Oyster Bar | You wanna try 1 dish here"), rows(R.id.resturantsRecycler));
    }

    @Test
    public void aMemberWhoWantsNothingIsSentToTheFeed() throws Exception {
        start("dan", "secret44");
        openRow(R.id.drawerWannaTryBtn);
        // A member with no wants sees the empty panel instead of the lists, and its button leads
        // to the feed.
        assertEquals(View.VISIBLE, view(R.id.noCitiesFoundContainer).getVisibility());
        assertEquals(View.GONE, view(R.id.recyclersContainer).getVisibility());
        tap(R.id.browseFeedBtn);
        slide();
        assertTrue(shown() instanceof FeedFragment);
    }
}
