/*
 * Covers the drawer's places screen: its count title, its pages of 25, and, for a member with no
 * places, the post button leading through a camera permission request to post creation. Server
 * state is set up with call before launchMain, so the screen reads it on its first load.
 */
package com.elmenia.main.my_profile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elmenia.R;
import com.elmenia.main.DrawerJob;
import com.elmenia.main.camera.CreatePostActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Places. */
public class PlacesJobTest extends DrawerJob {
    @Test
    public void theMembersPlacesComeTwentyFiveAPage() throws Exception {
        loggedInAs("hana", "secret88");
        // 26 new stalls, each with a post, plus the member's 2 seeded places make 28. The newest,
        // Stall 26, comes first.
        for (int i = 1; i <= 26; i++) {
            int id = call("create_restaurant", "name=Stall " + i + "&foursquare_id=fsq-stall-" + i).getInt("id");
            call("create_post", "restaurant_id=" + id + "&name=Dumplings&rating=4");
        }
        launchMain();
        openRow(R.id.drawerPlacesBtn);
        assertEquals("28 places", text(R.id.tvToolbarTitle));
        RecyclerView places = view(R.id.placesRecycler);
        assertEquals(25, places.getAdapter().getItemCount());
        assertEquals("Stall 26 | ·", rows(R.id.placesRecycler).get(0));
        // The first page holds 25, and scrolling to the bottom fetches the other 3.
        places.scrollBy(0, 100000);
        settle(500);
        assertEquals(28, places.getAdapter().getItemCount());
        // The last page is empty: the list stays as it is.
        places.scrollBy(0, -100000);
        places.scrollBy(0, 100000);
        settle(500);
        assertEquals(28, places.getAdapter().getItemCount());
    }

    @Test
    public void aMemberWithNoPlacesPostsFromThePostButton() throws Exception {
        // A new member is created with no places, so the list is hidden.
        call("create_member", "username=ivy&email=ivy@example.com&password=secret99&first_name=Ivy");
        launchMain();
        openRow(R.id.drawerPlacesBtn);
        assertEquals("0 places", text(R.id.tvToolbarTitle));
        assertEquals(View.GONE, view(R.id.placesRecycler).getVisibility());
        tap(R.id.postBtn);
        // No camera permission yet: it is asked for first, and the granted answer opens the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, asked.requestedPermissions);
        shadowOf(app).grantPermissions(permissions);
        // The result goes back with the recorded request code.
        main.onRequestPermissionsResult(asked.requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(CreatePostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
