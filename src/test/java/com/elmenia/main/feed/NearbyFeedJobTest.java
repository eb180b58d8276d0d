/*
 * Job tests for the Nearby tab, reached with feedTab(1). Each test sets the location state first
 * (a fix, the permission, the GPS switch) and only then opens the feed, because the tab reads that
 * state when it loads. The tests cover paging and following from rows, the empty screen with its
 * post button, and the screens shown when permission is missing or GPS is off, which give way to a
 * list once the state is fixed.
 */
package com.elmenia.main.feed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elmenia.R;
import com.elmenia.main.camera.CreatePostActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Nearby feed for a tier-1 city and for a point; its no-permission, GPS-off and empty
 * screens. Following a post's author, which only this feed offers.
 */
public class NearbyFeedJobTest extends FeedJobTest {
    /**
     * Passed as the permissions argument to onRequestPermissionsResult, just as the system would
     * report the request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private int nearbyCount() {
        return list(R.id.fragment_nearby_posts_recycler).getAdapter().getItemCount();
    }

    /**
     * Scrolling up before scrolling down makes the list move even when it already sits at the
     * bottom, so the bottom edge fires again.
     */
    private void bottom(RecyclerView list) throws Exception {
        list.scrollBy(0, -3000);
        list.scrollBy(0, 100000);
        settle();
    }

    @Test
    public void inACityUnderATierOneCityTheCitysPostsArePaged() throws Exception {
        postDishes("ben", 102, 14);
        // A point the test expects to be labelled "Manhattan". Ben's 14 new posts at restaurant
        // 102 then head the city's list.
        locatedAt(40.7831, -73.9712);
        openFeedAs("ana");
        feedTab(1);
        RecyclerView nearby = list(R.id.fragment_nearby_posts_recycler);
        assertEquals(25, nearbyCount());
        assertEquals("Dish 14 @ Sakura Street", text(row(nearby, 0), R.id.tvDishName));
        assertEquals("Manhattan", text(row(nearby, 1), R.id.tvLocation));
        int follow = R.id.suggested_list_item_is_followed_btn;
        // Row 0 gives no Follow button, and neither does hana's row once she has been followed.
        assertEquals(View.GONE, row(nearby, 0).findViewById(follow).getVisibility());
        assertEquals("hana", text(row(nearby, 15), R.id.tvUsername));
        tap(row(nearby, 15).findViewById(follow));
        assertEquals(View.GONE, row(nearby, 15).findViewById(follow).getVisibility());
        // Member 8 is checked on the server for ana right after the tap on hana's row.
        assertTrue(call("ana", "get_member", "id=8").getBoolean("already_followed"));
        nearby.scrollBy(0, -100000);
        settle();
        nearby.scrollBy(0, 100000);
        settle();
        // Top then bottom: the second page brings one more row, 26 in all.
        assertEquals(26, nearbyCount());
        bottom(nearby);
        assertEquals(View.VISIBLE, nearby.getVisibility());
        // The next bottom edge adds nothing, and the list stays on screen.
        assertEquals(26, nearbyCount());
        nearby.scrollBy(0, -100000);
        settle();
        // Scrolling back to the top reloads only the first page of 25.
        assertEquals(25, nearbyCount());

        // Back on the tab the first page comes again, and the next one follows it once.
        feedTab(0);
        // Leaving the tab and coming back also reloads from the first page.
        feedTab(1);
        assertEquals(25, nearbyCount());
        bottom(nearby);
        assertEquals(26, nearbyCount());
    }

    @Test
    public void atAPointOutsideTheTierOneCitiesThePostsAroundItShowOrTheEmptyScreen() throws Exception {
        // A point with no posts yet, so the empty screen shows. Camera and storage are granted so
        // that the post button starts CreatePostActivity.
        locatedAt(51.4545, -2.5879);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFeedAs("ana");
        feedTab(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noPostsFoundContainer).getVisibility());
        tap(R.id.postBtn);
        assertEquals(CreatePostActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Ben is placed in Bristol and posts twice at a new restaurant. The tab switch then
        // reloads, and the newer post, Pasty, comes first.
        call("ben", "update_member", "place_id=place-bristol");
        int bakery = call("ben", "create_restaurant", "name=Harbourside Bakes&foursquare_id=fsq-b1").getInt("id");
        call("ben", "create_post", "restaurant_id=" + bakery + "&name=Bun&rating=5&text=");
        call("ben", "create_post", "restaurant_id=" + bakery + "&name=Pasty&rating=3&text=");
        feedTab(0);
        feedTab(1);
        assertEquals(2, nearbyCount());
        assertEquals("Pasty @ Harbourside Bakes", text(row(R.id.fragment_nearby_posts_recycler, 0), R.id.tvDishName));
        assertEquals("Bristol", text(row(R.id.fragment_nearby_posts_recycler, 1), R.id.tvLocation));
    }

    @Test
    public void withoutPermissionTheTabAsksForItAndThenListsTheIpCity() throws Exception {
        // GPS is on but location permission is not granted, so the tab shows the no-permission
        // screen.
        gps(true);
        openFeedAs("ana");
        feedTab(1);
        View noPermission = main.findViewById(R.id.noPermissionContainer);
        assertEquals(View.VISIBLE, noPermission.getVisibility());

        tap(R.id.askForPermissionBtn);
        // The request is made with code 2, and the results below are delivered with that same
        // code.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(View.VISIBLE, noPermission.getVisibility());

        tap(R.id.askForPermissionBtn);
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(View.GONE, noPermission.getVisibility());
        // Once permission is granted, the test expects 16 rows led by Brooklyn.
        assertEquals(16, nearbyCount());
        assertEquals("Brooklyn", text(row(R.id.fragment_nearby_posts_recycler, 0), R.id.tvLocation));
    }

    @Test
    public void withGpsOffTheTabSendsToTheSettingsAndListsOnceItIsOn() throws Exception {
        // Permission is granted but GPS is off, so the no-location screen shows.
        shadowOf(app).grantPermissions(LOCATION);
        gps(false);
        openFeedAs("ana");
        feedTab(1);
        View noLocation = main.findViewById(R.id.noLocationFoundContainer);
        assertEquals(View.VISIBLE, noLocation.getVisibility());

        tap(R.id.gpsSettingsBtn);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
        gps(true);
        // Delivering the settings result after GPS is turned on makes the tab load its list.
        shadowOf(main).receiveResult(settings, 0, null);
        settle();
        assertEquals(View.GONE, noLocation.getVisibility());
        assertEquals(16, nearbyCount());
    }
}
