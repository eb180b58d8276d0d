/*
 * Walks through member profiles opened from the feed as ana, using helpers inherited from the feed
 * tests. One test fills the server with many posts and lists, then checks that the posts and lists
 * tabs load a second page when scrolled and that the restaurants tab fills. The other covers ana's
 * own profile (no follow button, total points and rules screen) and chloe's profile: unfollow and
 * follow, checked against the server, and the followers and following lists. Navigation goes by
 * back presses, so the order of steps sets which screen each check sees.
 */
package com.elmenia.main.globals.profile;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elmenia.R;
import com.elmenia.main.feed.FeedJobTest;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.leaderboard.LeaderboardRulesFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Members' profiles, opened from the feed. */
public class ProfileJobTest extends FeedJobTest {
    /**
     * Taps a view in the given feed row and requires the profile screen to be what is shown.
     */
    private void openProfileFromRow(int row, int viewId) throws Exception {
        tap(row(R.id.fragment_follow_posts_recycler, row).findViewById(viewId));
        shown(ProfileFragment.class);
    }

    /**
     * The first page of a profile list holds 50 rows; one long scroll to the bottom and a settle
     * let the next page load, and the count after that load is returned.
     */
    private int pageThrough(int listId) throws Exception {
        RecyclerView list = list(listId);
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        settle();
        return list.getAdapter().getItemCount();
    }

    private boolean anaFollowsChloe() throws Exception {
        // Member 3's already_followed flag as ana sees it, the server's side of the follow button.
        return call("ana", "get_member", "id=3").getBoolean("already_followed");
    }

    @Test
    public void thePostsRestaurantsAndListsTabsPage() throws Exception {
        openFeedAs("ana");
        postDishes("chloe", 105, 52);
        // Each list is created, then published by the id its creation returned.
        for (int i = 1; i <= 52; i++)
            call("ben", "publish_list", "id=" + call("ben", "create_list", "name=List " + i).getInt("id"));
        openProfileFromRow(1, R.id.suggested_circle_image);
        assertEquals("chloe", text(R.id.tvUsername));
        // 56 rows after one page load of chloe's posts.
        assertEquals(56, pageThrough(R.id.userPostRecycler));
        ((TabLayout) main.findViewById(R.id.profileTabLayout)).getTabAt(1).select();
        settle();
        assertEquals(4, list(R.id.userResturantsRecycler).getAdapter().getItemCount());

        back();
        openProfileFromRow(2, R.id.suggested_circle_image);
        assertEquals("ben", text(R.id.tvUsername));
        ((TabLayout) main.findViewById(R.id.profileTabLayout)).getTabAt(2).select();
        settle();
        assertEquals(53, pageThrough(R.id.userListsRecycler));
    }

    @Test
    public void theOwnProfileAndAnotherMembersWithFollowFollowersPointsAndRules() throws Exception {
        openFeedAs("ana");
        openProfileFromRow(0, R.id.tvUsername);
        assertEquals("ana", text(R.id.tvUsername));
        // The follow button is hidden on one's own profile.
        assertEquals(View.GONE, main.findViewById(R.id.followBtn).getVisibility());

        String points = text(R.id.tvTotalPointsCounter);
        // The shown total must equal the server's points string for member 1, ana.
        assertEquals(call("ana", "get_member", "id=1").getString("points"), points);
        tap(R.id.tvTotalPointsCounter);
        shown(TotalPointsFragment.class);
        assertEquals(points + " total points", text(R.id.tvTitle));
        RecyclerView earned = list(R.id.pointsRecycler);
        assertEquals(5, earned.getAdapter().getItemCount());
        assertEquals("Margherita Slice", text(row(earned, 0), R.id.tvDishName));
        assertEquals("20 points", text(row(earned, 4), R.id.tvPoints));

        tap(R.id.rulesBtn);
        shown(LeaderboardRulesFragment.class);
        // Three back presses leave the rules, the points list and ana's profile, back to the feed.
        back();
        back();
        back();
        openProfileFromRow(1, R.id.tvUsername);
        assertEquals("chloe", text(R.id.tvUsername));
        // ana already follows chloe, who has 3 followers; unfollowing drops the count to 2 on
        // screen and on the server, and following again restores both.
        assertEquals("Following", text(R.id.followBtn));
        assertEquals("3", text(R.id.tvFollowersCounter));
        tap(R.id.followBtn);
        assertEquals("Follow", text(R.id.followBtn));
        assertEquals("2", text(R.id.tvFollowersCounter));
        assertFalse(anaFollowsChloe());
        tap(R.id.followBtn);
        assertEquals("Following", text(R.id.followBtn));
        assertTrue(anaFollowsChloe());

        tap(R.id.tvFollowersCounter);
        shown(UsersFragment.class);
        // With ana following again, chloe has 3 followers and ana is first in the list.
        assertEquals("3 followers", text(R.id.tvToolbarTitle));
        assertEquals("ana", text(row(R.id.usersListView, 0), R.id.suggested_list_item_username_tv));
        back();
        tap(R.id.tvFollowingCounter);
        assertEquals("2 following", text(R.id.tvToolbarTitle));
        assertEquals("ben", text(row(R.id.usersListView, 1), R.id.suggested_list_item_username_tv));
    }
}
