/*
 * Checks paging in ana's Follow feed. Ben's ten new posts make the first page 25 rows, newest
 * first; one scroll to the bottom adds the last 2 rows, and a second scroll adds nothing. A new
 * post by chloe followed by a scroll to the top reloads the first page with that post first.
 */
package com.elmenia.main.feed;

import android.support.v7.widget.RecyclerView;

import com.elmenia.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Follow feed, paged at the bottom edge and reloaded at the top. */
public class FollowFeedJobTest extends FeedJobTest {
    @Test
    public void theFeedPagesAtTheBottomAndReloadsAtTheTop() throws Exception {
        postDishes("ben", 107, 10);
        openFeedAs("ana");
        shown(FeedFragment.class);
        RecyclerView feed = list(R.id.fragment_follow_posts_recycler);
        // The first page holds 25 rows.
        assertEquals(25, feed.getAdapter().getItemCount());
        assertEquals("Dish 10 @ Shuk Kitchen", text(row(feed, 0), R.id.tvDishName));

        feed.scrollBy(0, 100000);
        settle();
        // The bottom edge loads the next page, and it brings only two more rows.
        assertEquals(27, feed.getAdapter().getItemCount());
        assertEquals("Salmon Nigiri @ Sakura Street", text(row(feed, 26), R.id.tvDishName));
        // Past the last page the bottom edge adds nothing.
        feed.scrollBy(0, -3000);
        // Scrolling up a little first makes the list move again, so the bottom edge is reached
        // once more.
        feed.scrollBy(0, 100000);
        settle();
        assertEquals(27, feed.getAdapter().getItemCount());

        call("chloe", "create_post", "restaurant_id=105&name=Scone&rating=5&text=");
        feed.scrollBy(0, -100000);
        settle(2000);
        // A pull at the top drops the second page and reloads only the first page.
        assertEquals(25, feed.getAdapter().getItemCount());
        assertEquals("Scone @ Bluebird Cafe", text(row(feed, 0), R.id.tvDishName));
    }
}
