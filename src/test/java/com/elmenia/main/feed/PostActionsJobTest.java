/*
 * Job tests for what ana does to posts in her Follow feed: likes, a double tap, wants, following a
 * list, deleting an own post, the likers and wanters lists, and the suggested-members strip. Most
 * steps tap a control on a row, read the row's counter, then fetch the post again with get_post to
 * check the server. Rows are found by fixed positions in the seeded feed, so changing the seed
 * data moves these positions.
 */
package com.elmenia.main.feed;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a member does to a post in the feed; counts and flags change on the row and in the replacement. */
public class PostActionsJobTest extends FeedJobTest {
    /**
     * Every row here is looked up in the Follow feed.
     */
    private static final int FEED = R.id.fragment_follow_posts_recycler;

    /**
     * Fetched as ana; the result also carries the HTTP status under "code".
     */
    private JSONObject post(int id) throws Exception {
        return call("ana", "get_post", "id=" + id);
    }

    @Test
    public void likeUnlikeDoubleTapWantAndUnwant() throws Exception {
        openFeedAs("ana");
        // Row 2 is the Hummus post, which the server knows as post 303.
        View hummus = row(FEED, 2);
        assertEquals("Hummus @ Shuk Kitchen", text(hummus, R.id.tvDishName));
        tap(hummus.findViewById(R.id.ivLike));
        assertEquals("1", text(hummus, R.id.tvLikesItemCounter));
        assertFalse(post(303).getBoolean("already_liked"));

        View dish = hummus.findViewById(R.id.ivDish);
        // Two taps 150 ms apart, each a down and then an up 50 ms later at the same point, make a
        // double tap on the photo. The wait of 2000 ms lets the like it sends finish.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 150}) {
            dish.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            dish.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        settle(2000);
        assertEquals("2", text(hummus, R.id.tvLikesItemCounter));
        assertEquals(2, post(303).getInt("num_likes"));

        // Want toggles: the first tap sets it and raises the counter to 1, the second clears it
        // back to 0.
        tap(hummus.findViewById(R.id.ivWantTry));
        assertEquals("1", text(hummus, R.id.tvWannaTryItemCounter));
        assertTrue(post(303).getBoolean("already_wanted"));
        tap(hummus.findViewById(R.id.ivWantTry));
        assertEquals(0, post(303).getInt("num_wants"));
    }

    @Test
    public void aListPostIsUnfollowedAndFollowed() throws Exception {
        openFeedAs("ana");
        // Row 9 is a list rather than a dish, so its want control follows or unfollows the list.
        View falafel = row(FEED, 9);
        assertEquals("Falafel and friends", text(falafel, R.id.tvDishName));
        // The first tap unfollows: the counter reads 0 and ana follows no lists.
        tap(falafel.findViewById(R.id.ivWantTry));
        assertEquals("0", text(falafel, R.id.tvWannaTryItemCounter));
        assertEquals(0, call("ana", "list_lists", "followed_by=1").getJSONArray("lists").length());
        // Rebinding the row makes its icon reflect the unfollowed state before the second tap
        // follows the list again.
        list(FEED).getAdapter().notifyItemChanged(9);
        falafel = row(FEED, 9);
        assertEquals(R.drawable.follow_list_grey,
                shadowOf(((ImageView) falafel.findViewById(R.id.ivWantTry)).getDrawable()).getCreatedFromResId());
        tap(falafel.findViewById(R.id.ivWantTry));
        assertEquals("1", text(falafel, R.id.tvWannaTryItemCounter));
        assertEquals(1, call("ana", "list_lists", "followed_by=1").getJSONArray("lists").length());
    }

    @Test
    public void anOwnPostIsDeletedOnlyAfterConfirming() throws Exception {
        openFeedAs("ana");
        row(FEED, 1); // the next row is bound before the delete and reused after it
        tap(row(FEED, 0).findViewById(R.id.ivPostOptions));
        Dialog options = ShadowDialog.getLatestDialog();
        // The options for an own post hide Report.
        assertEquals(View.GONE, options.findViewById(R.id.postOptionsReport).getVisibility());
        tap(options.findViewById(R.id.postOptionsDelete));
        // Cancel keeps the post, so fetching it still returns 200.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        assertEquals(200, post(301).getInt("code"));

        tap(options.findViewById(R.id.postOptionsDelete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay));
        // After Okay the row is gone: 16 rows remain, Oysters moves to the top, and the post now
        // returns 404.
        assertEquals(16, list(FEED).getAdapter().getItemCount());
        assertEquals("Oysters @ Harbor Oyster Bar", text(row(FEED, 0), R.id.tvDishName));
        assertEquals(404, post(301).getInt("code"));
        tap(row(FEED, 0).findViewById(R.id.ivLike));
        assertFalse(post(302).getBoolean("already_liked"));
        assertTrue(post(303).getBoolean("already_liked"));
    }

    @Test
    public void likersAndWantersAreListed() throws Exception {
        openFeedAs("ana");
        tap(row(FEED, 0).findViewById(R.id.tvLikesItemCounter));
        shown(UsersFragment.class);
        // Tapping the likes counter opens UsersFragment with the count in the title; hana is the
        // third liker.
        assertEquals("3 likes", text(R.id.tvToolbarTitle));
        assertEquals("hana", text(row(R.id.usersListView, 2), R.id.suggested_list_item_username_tv));
        back();
        tap(row(FEED, 0).findViewById(R.id.tvWannaTryItemCounter));
        // The wants title uses the singular for a count of one.
        assertEquals("1 want", text(R.id.tvToolbarTitle));
        assertEquals("chloe", text(row(R.id.usersListView, 0), R.id.suggested_list_item_username_tv));
    }

    @Test
    public void theSuggestedMembersStripFollowsAndOpensProfiles() throws Exception {
        openFeedAs("ana");
        // Row 10 is the suggested-members strip, which holds three members.
        View strip = row(FEED, 10);
        assertEquals(View.VISIBLE, strip.findViewById(R.id.suggested_users_container).getVisibility());
        RecyclerView suggested = strip.findViewById(R.id.posts_suggested_recycler);
        assertEquals(3, suggested.getAdapter().getItemCount());
        View first = row(suggested, 0);
        tap(first.findViewById(R.id.suggested_list_item_is_followed_btn));
        assertEquals("FOLLOWING", text(first, R.id.suggested_list_item_is_followed_btn));
        // The username shown on the row is searched for, and the first match must be followed by
        // ana.
        assertTrue(call("ana", "search_members", "search=" + text(first, R.id.tvUsername))
                .getJSONArray("members").getJSONObject(0).getBoolean("already_followed"));
        // Tapping the second member's picture opens their profile.
        tap(row(suggested, 1).findViewById(R.id.ivDishBg));
        shown(ProfileFragment.class);
    }
}
