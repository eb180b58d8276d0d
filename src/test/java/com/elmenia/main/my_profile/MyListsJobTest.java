/*
 * Follows a member's lists from the drawer: building a list by searching and picking restaurants,
 * renaming and publishing a draft, and deleting a posted list. It also covers another member
 * finding a list by search, then following, liking and commenting on it. The helpers come from
 * DrawerJob and act on the current screen. rows gives each row's texts joined by |, as the
 * expected strings show, and tapRow picks a row by position.
 */
package com.elmenia.main.my_profile;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.DrawerJob;
import com.elmenia.main.globals.comments.CommentsFragment;
import com.elmenia.main.my_profile.lists.MyListsFragment;
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My lists. */
public class MyListsJobTest extends DrawerJob {
    @Test
    public void createAListAddRestaurantsAndViewIt() throws Exception {
        start("ana", "secret11");
        openRow(R.id.drawerMyListsBtn);
        // The first row of each group carries its section title: drafts, posted, and lists created
        // by others.
        assertEquals(Arrays.asList("DRAFTS | Someday | 1 Restaurants", "POSTED | Date night NYC | 3 Restaurants",
                "CREATED BY OTHERS | Falafel and friends | By ben· 3 Restaurants"), rows(R.id.listsRecycler));

        tap(R.id.createListBtn);
        // The name is typed with spaces around it, and the title shown later is trimmed.
        answer(R.id.etListName, " Brunch spots ");
        // Each search adds its first result, giving four selected restaurants.
        for (String search : new String[]{"cafe", "pizza", "sakura", "oyster"}) {
            type(R.id.etSearch, search);
            tapRow(R.id.searchRestaurantsRecycler, 0);
        }
        assertEquals(4, rows(R.id.selectedRestaurantsRecycler).size());
        // Two rows taken out in turn: the second stood third when the rows were drawn.
        tapRow(R.id.selectedRestaurantsRecycler, 0);
        tapRow(R.id.selectedRestaurantsRecycler, 0);
        assertEquals(Arrays.asList("Sakura Street | 4 Posts ·", "Harbor Oyster Bar | 3 Posts ·"),
                rows(R.id.selectedRestaurantsRecycler));

        // Confirming opens the new list. Its creator id, 1, is ana's, and as its owner she sees
        // the create button.
        tap(R.id.ivConfirm);
        assertTrue(shown() instanceof ResturantsListFragment);
        assertEquals(1, shown().getArguments().getInt("list_creator_id"));
        assertEquals("Brunch spots", text(R.id.tvTitle));
        assertEquals(Arrays.asList("Sakura Street | 4 Posts  · Japanese", "Harbor Oyster Bar | 3 Posts  · Seafood"),
                rows(R.id.resturantsRecycler));
        assertTrue(view(R.id.createListBtn).isShown());
    }

    @Test
    public void renameADraftPublishItAndDeleteAList() throws Exception {
        start("ana", "secret11");
        openRow(R.id.drawerMyListsBtn);
        tapRow(R.id.listsRecycler, 0);
        assertEquals("Someday", text(R.id.tvTitle));

        // open(false) opens the menu without animation, so its buttons can be tapped at once.
        this.<FloatingActionMenu>view(R.id.fab).open(false);
        tap(R.id.editListNameBtn);
        // A blank name is refused with a toast and the dialog stays open. A real name closes the
        // dialog and renames the list.
        Dialog rename = answer(R.id.etListName, "  ");
        assertEquals("name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        answer(R.id.etListName, "Some day soon");
        assertFalse(rename.isShowing());
        assertEquals("Some day soon", text(R.id.tvTitle));

        // On a draft this button publishes it: the list moves under POSTED, and Date night NYC no
        // longer carries the header.
        tap(R.id.createListBtn);
        assertTrue(shown() instanceof MyListsFragment);
        assertEquals(Arrays.asList("POSTED | Some day soon | 1 Restaurants", "Date night NYC | 3 Restaurants",
                "CREATED BY OTHERS | Falafel and friends | By ben· 3 Restaurants"), rows(R.id.listsRecycler));

        // Row 1 is the posted Date night NYC, where the create button is hidden. Deleting it
        // returns to the lists screen.
        tapRow(R.id.listsRecycler, 1);
        assertFalse(view(R.id.createListBtn).isShown());
        this.<FloatingActionMenu>view(R.id.fab).open(false);
        tap(R.id.deleteListBtn);
        assertTrue(shown() instanceof MyListsFragment);
        assertEquals(Arrays.asList("POSTED | Some day soon | 1 Restaurants",
                "CREATED BY OTHERS | Falafel and friends | By ben· 3 Restaurants"), rows(R.id.listsRecycler));
    }

    @Test
    public void anotherMemberFindsAListBySearchFollowsUnfollowsLikesAndComments() throws Exception {
        start("hana", "secret88");
        tap(R.id.ivSearch);
        // Tab 2 searches lists, and the IME search action submits the query.
        this.<TabLayout>view(R.id.search_tabLayout).getTabAt(2).select();
        type(R.id.etSearch, "date night");
        this.<TextView>view(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(500);
        assertEquals(Arrays.asList("Date night NYC | By ana"), rows(R.id.listsRecycler));
        tapRow(R.id.listsRecycler, 0);
        // The owner's menu is hidden from another member.
        assertEquals(View.GONE, view(R.id.fab).getVisibility());

        // Follow and like each flip on a tap. After these taps hana is back to not following, and
        // she likes the list once.
        assertEquals("2", text(R.id.tvFollowedCounter));
        tap(R.id.ivFollow);
        assertEquals("3", text(R.id.tvFollowedCounter));
        tap(R.id.ivFollow);
        assertEquals("2", text(R.id.tvFollowedCounter));
        tap(R.id.ivLike);
        assertEquals("1", text(R.id.tvLikesItemCounter));
        tap(R.id.ivLike);
        assertEquals("0", text(R.id.tvLikesItemCounter));
        tap(R.id.ivLike);
        assertEquals("1", text(R.id.tvLikesItemCounter));

        tap(R.id.ivComment);
        assertTrue(shown() instanceof CommentsFragment);
        type(R.id.etWriteComment, "Booked for Friday");
        tap(R.id.ivAddComment);
        assertTrue(rows(R.id.commentsRecycler).get(0).contains("Booked for Friday"));
        // Back on the list, it is fetched again: the server kept what the taps sent.
        back();
        assertEquals("2", text(R.id.tvFollowedCounter));
        assertEquals("1", text(R.id.tvLikesItemCounter));
        assertEquals("1", text(R.id.tvCommentsItemCounter));
    }
}
