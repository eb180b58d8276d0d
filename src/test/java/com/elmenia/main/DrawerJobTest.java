/*
 * One long scenario checks the drawer against the server's data. The profile tab opens the drawer
 * with the member's name. Each drawer entry replaces the feed with its screen and closes the
 * drawer. Back returns to the feed with the drawer open again. A name changed in Settings then
 * shows in the drawer.
 */
package com.elmenia.main;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.main.globals.drawer.GetFreeSwagFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.my_profile.lists.MyListsFragment;
import com.elmenia.main.my_profile.places.PlacesFragment;
import com.elmenia.main.my_profile.settings.SettingsFragment;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer, opened from the profile tab. */
public class DrawerJobTest extends DrawerJob {
    @Test
    public void theProfileTabOpensTheDrawerEachRowItsScreenAndAnEditShowsInIt() throws Exception {
        start("ana", "secret11");
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawer_layout);
        openDrawer();
        // The drawer opens from the END edge.
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertEquals("Ana Lopez", drawerText(R.id.tvDrawerFullName));
        assertEquals("ana", drawerText(R.id.tvDrawerUsername));

        // Each row closes the drawer as its screen opens; Back returns to the feed, drawer open.
        int[] rows = {R.id.drawerProfileBtn, R.id.drawerMyListsBtn, R.id.drawerPlacesBtn, R.id.drawerWannaTryBtn,
                R.id.drawerFreeSwagBtn, R.id.drawerSettingsBtn};
        // Paired with rows by index, so both arrays must keep the same order.
        Class<?>[] screens = {ProfileFragment.class, MyListsFragment.class, PlacesFragment.class, WannaTryFragment.class,
                GetFreeSwagFragment.class, SettingsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            slide();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown()));
            assertFalse(drawer.isDrawerOpen(Gravity.END));
            // The last entry, Settings, stays open for the profile edit that follows.
            if (i < rows.length - 1) {
                back();
                assertTrue(shown() instanceof FeedFragment);
                // Back from a drawer screen lands on the feed with the drawer already open.
                assertTrue(drawer.isDrawerOpen(Gravity.END));
            }
        }

        // Settings > Edit profile > a new name; Back from Settings reopens the drawer, which
        // refetches the member (update_member broadcast) and shows the new name.
        tap(R.id.settings_fragment_editProfile_btn);
        type(R.id.activity_mail_login_name_edit_text, "Anna Lopez");
        // The edit profile screen uses these mail-login ids for its name field and save button;
        // Settings comes back after saving.
        tap(R.id.activity_mail_login_create_btn);
        assertTrue(shown() instanceof SettingsFragment);
        back();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertEquals("Anna Lopez", drawerText(R.id.tvDrawerFullName));
    }

    /**
     * Reads from the activity, since the drawer lives outside the main frame's fragment.
     */
    private String drawerText(int id) {
        return main.<TextView>findViewById(id).getText().toString();
    }
}
