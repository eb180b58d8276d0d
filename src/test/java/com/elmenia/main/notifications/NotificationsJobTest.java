/*
 * Tests the notifications screen behind the main screen's bell against the server, with member ana
 * logged in. Each test first uses JobTest's session and call helpers to make other members act,
 * then opens the bell with openTheBell and reads the rows through layout, rowAt, texts and row.
 * Those helpers lay the RecyclerView out by hand, so rows are only bound and readable after an
 * explicit scroll and layout. The tests check the row texts on the You and Following tabs, where
 * each row's avatar, thumbnail and links lead, paging on scroll, and that a late answer for a tab
 * already left is dropped.
 */
package com.elmenia.main.notifications;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.leaderboard.LeaderboardFragment;
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.elmenia.main.notifications.new_notifications.NewNotificationsFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Feed bell's notifications, filled by what other members do on the replacement. */
public class NotificationsJobTest extends JobTest {
    /**
     * Set by openTheBell and read by opened, back and the tab lookups, so every test must call
     * openTheBell before any of them.
     */
    private MainActivity main;

    @Test
    public void theYouTabShowsWhatOthersDidAndOpensEachTarget() throws Exception {
        String gil = session("gil", "secret77");
        call(gil, "follow_members", "followee_ids=1");
        call(gil, "like_post", "id=301");
        call(gil, "want_post", "id=305");
        call(gil, "create_comment", "post_id=305&text=Saving this one @ana");
        // With no session, a new member nina signs up through Facebook, which gives ana the "Your
        // Facebook friend ... joined" row; like every server action here it must come before
        // openTheBell, because the list loads when the bell is opened.
        call(null, "login_facebook", "token=fb-token-nina&username=nina&email=nina@example.com&first_name=Nina&last_name=Park");

        RecyclerView list = openTheBell();
        List<String> texts = texts(list);
        // Rows are matched by prefix, so any text after the expected words does not affect the
        // match.
        for (String t : new String[]{"gil started following you", "gil liked your dish", "gil wanted to try your dish",
                "gil commented on your dish", "gil mentioned", "dan made their first post ,40 points to you.",
                "Your Facebook friend Nina Park joined the app as nina", "ben started following your list"})
            assertTrue(t + " in " + texts, texts.stream().anyMatch(s -> s.startsWith(t)));

        // Follow back: the row's button follows gil on the server, a second tap unfollows him.
        TextView follow = row(list, "gil started following you").findViewById(R.id.follow_btn);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        settle();
        assertEquals("Following", follow.getText().toString());
        // Checks the follow on the server, not just the button: ana's view of member 7, whom the
        // avatar check below expects to be gil, reports already_followed.
        assertTrue(call(session("ana", "secret11"), "get_member", "id=7").getBoolean("already_followed"));
        follow.performClick();
        settle();
        assertEquals("Follow", follow.getText().toString());

        // The avatar opens the requestor's profile; the dish thumbnail opens that post.
        row(list, "gil liked your dish").findViewById(R.id.ivUserProfile).performClick();
        // 7 is the member id the test expects gil to have; the profile gets it under the USER_ID
        // argument.
        assertEquals(7, opened(ProfileFragment.class).getArguments().getInt("USER_ID"));
        back();
        row(list, "gil wanted to try your dish").findViewById(R.id.ivPostImage).performClick();
        // The dish thumbnail opens a UsersFragment whose arguments the test expects to be type 106
        // and id 305, the post gil wanted.
        Fragment post = opened(UsersFragment.class);
        assertEquals(106, post.getArguments().getInt("type"));
        assertEquals(305, post.getArguments().getInt("id"));
        back();
        // tapLink matches case-sensitively, so in "Your Facebook friend Nina Park joined the app
        // as nina" it finds the final lowercase username, not "Nina".
        tapLink(row(list, "Your Facebook friend"), "nina");
        // nina was created in this test, so her id is not fixed and is looked up in the server's
        // member list.
        assertEquals(server.members().stream().filter(m -> "nina".equals(m.username)).findFirst().get().id,
                opened(ProfileFragment.class).getArguments().getInt("USER_ID"));
    }

    @Test
    public void theFollowingTabShowsWhatFolloweesDidAndOpensRestaurantsListsAndTheLeaderboard() throws Exception {
        // gil leads this week's London board; ben, whom ana follows, then enters it in the top 5.
        String gil = session("gil", "secret77");
        // Two 5-star posts by gil and a later one by ben make the leaderboard rows; as with the
        // other tab, they must exist before the bell opens.
        call(gil, "create_post", "restaurant_id=110&name=Pie&rating=5&text=Lunch");
        call(gil, "create_post", "restaurant_id=110&name=Mash&rating=5&text=Dinner");
        call(session("ben", "secret22"), "create_post", "restaurant_id=111&name=Bagel&rating=4&text=Late");
        RecyclerView list = openTheBell();
        // Reads the You tab first so its row holders exist and can be reused by the Following tab,
        // which is what the follow-button check below relies on.
        texts(list);
        ((TabLayout) main.findViewById(R.id.notificationsTabLayout)).getTabAt(1).select();
        settle();
        List<String> texts = texts(list);
        for (String t : new String[]{"ben liked 3 dishes", "ben commented on ana's post", "ben mentioned ana",
                "chloe earned a fresh find for posting at Harbor Oyster Bar", "ben posted a new list called Falafel and friends",
                "ben added 3 restaurants to their Falafel and friends list", "chloe started following ana's list",
                "ben just cracked 5th place on the London Leaderboard", "ben earned a fresh find for posting at Brick Lane Bagels",
                "ben started following ana and chloe"})
            assertTrue(t + " in " + texts, texts.stream().anyMatch(s -> s.startsWith(t)));
        // A row on this tab has no follow button, even in a holder that the You tab used before.
        assertEquals(View.GONE, row(list, "ben started following ana and chloe").findViewById(R.id.follow_btn).getVisibility());
        // Several posts show as a row of thumbnails.
        assertEquals(3, ((ViewGroup) row(list, "ben liked 3 dishes").findViewById(R.id.imagesConatiner)).getChildCount());

        // 104 is the restaurant id the test expects a tap on the restaurant name to pass under
        // RESTAURANT_ID.
        tapLink(row(list, "chloe earned a fresh find"), "Harbor Oyster Bar");
        assertEquals(104, opened(RestaurantFragment.class).getArguments().getInt(RestaurantFragment.RESTAURANT_ID));
        back();
        tapLink(row(list, "ben posted a new list"), "Falafel and friends");
        Fragment l = opened(ResturantsListFragment.class);
        assertEquals("Falafel and friends", l.getArguments().getString("list_name"));
        // 2 is the list creator id the test expects for ben's list.
        assertEquals(2, l.getArguments().getInt("list_creator_id"));
        back();
        tapLink(row(list, "ben just cracked 5th place"), "London Leaderboard");
        opened(LeaderboardFragment.class);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceAndAnEmptyPageChangesNothing() throws Exception {
        // 50 new members follow ana: the first page of 50 is theirs, the seed's activities come next.
        for (int i = 0; i < 50; i++) {
            // Each fan gets a new member account and then follows member 1; 50 fans are exactly
            // enough to fill the first page described in the comment above.
            call(null, "create_member", "username=fan" + i + "&email=fan" + i + "@example.com&password=secret99");
            call(session("fan" + i, "secret99"), "follow_members", "followee_ids=1");
        }
        RecyclerView list = openTheBell();
        List<String> first = texts(list);
        assertEquals(50, first.size());
        assertTrue(first.stream().allMatch(s -> s.matches("fan\\d+ started following you.*")));

        scrollToTheEnd(list);
        List<String> two = texts(list);
        // The second page is appended: the first 50 rows stay unchanged and in order, and the fan
        // count stays at 50, so no page was loaded twice.
        assertEquals(first, two.subList(0, 50));
        assertEquals(50, two.stream().filter(s -> s.startsWith("fan")).count());
        assertTrue(two.stream().anyMatch(s -> s.startsWith("ben started following you")));

        scrollToTheEnd(list);
        // A further scroll to the end leaves the row texts as they were.
        assertEquals(two, texts(list));
    }

    @Test
    public void aTabLeftBeforeItsAnswerCameAddsNothingToTheTabShownNow() throws Exception {
        RecyclerView list = openTheBell();
        List<String> you = texts(list);
        TabLayout tabs = main.findViewById(R.id.notificationsTabLayout);
        // Switching tabs and back with no settle in between leaves the Following request
        // unanswered while the You tab is shown again, so its late answer must not be added to the
        // You list.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        settle();
        assertEquals(you, texts(list));
    }

    // ---- the user's steps

    private RecyclerView openTheBell() throws Exception {
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        // The longer wait lets the main screen finish loading before the bell is tapped.
        settle(1500);
        main.findViewById(R.id.ivNotifictaions).performClick();
        settle();
        // Fails here unless the bell has put the new-notifications fragment in the main frame.
        opened(NewNotificationsFragment.class);
        return main.findViewById(R.id.fragment_notifications_new_recycler);
    }

    private <T extends Fragment> T opened(Class<T> cls) throws Exception {
        settle();
        // Only the fragment in the main frame counts; settling first lets a pending fragment
        // transaction take effect, and on a mismatch the message shows the fragment that is there.
        Fragment f = main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        assertTrue(String.valueOf(f), cls.isInstance(f));
        return cls.cast(f);
    }

    private void back() throws Exception {
        main.onBackPressed();
        settle();
    }

    private void scrollToTheEnd(RecyclerView list) throws Exception {
        // Starting from the top and laying out first gives scrollBy a measured list, so the very
        // large offset carries it to the last row and triggers the load of the next page, which
        // settle then lets arrive.
        list.scrollToPosition(0);
        layout(list);
        list.scrollBy(0, 1000000);
        settle();
    }

    private static void layout(RecyclerView list) {
        // Measures with exact 480 by 800 specs before laying out, since the list is not laid out
        // by a window here; measure must come before layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The row at each position, brought into view in turn. */
    private static View rowAt(RecyclerView list, int position) {
        // Scrolling to the position and laying out again binds that row, so
        // findViewHolderForAdapterPosition finds a holder rather than null.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Reads every adapter position in order, laying each row out in turn, so the result covers
        // all loaded items and not only the rows on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) rowAt(list, i).findViewById(R.id.tvText)).getText().toString());
        return texts;
    }

    private static View row(RecyclerView list, String start) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            // Returns the first row whose text starts with the prefix; when none matches, the loop
            // ends in an AssertionError naming the prefix.
            if (((TextView) row.findViewById(R.id.tvText)).getText().toString().startsWith(start)) return row;
        }
        throw new AssertionError("no row starts with " + start);
    }

    private static void tapLink(View row, String text) {
        TextView tv = row.findViewById(R.id.tvText);
        Spanned s = (Spanned) tv.getText();
        int at = s.toString().indexOf(text);
        // The spans are fetched over the range where the text was found; the assertion then
        // requires both a match and at least one ClickableSpan on it.
        ClickableSpan[] spans = s.getSpans(at, at + text.length(), ClickableSpan.class);
        assertTrue("no link on " + text, at >= 0 && spans.length > 0);
        // Calls the first span's onClick with the TextView, as a tap on the link would.
        spans[0].onClick(tv);
    }
}
