/*
 * Checks that a #tag link, whether under a feed row or in the comments screen, opens
 * HashtagFragment listing the posts that carry that tag. The first test also edits a comment
 * through the comments screen and checks that the listing's row shows the edit after going back.
 * Both tests reach the server's seed data through ana's Follow feed.
 */
package com.elmenia.main.globals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.feed.FeedJobTest;
import com.elmenia.main.globals.comments.CommentsFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A #tag tapped in a comment lists that tag's posts. */
public class HashtagJobTest extends FeedJobTest {
    /**
     * Each comment under a row is a child of the comments container, read here as a TextView.
     */
    private static TextView commentLine(View row, int index) {
        return (TextView) ((LinearLayout) row.findViewById(R.id.commentsContainer)).getChildAt(index);
    }

    @Test
    public void aTagUnderAFeedPostListsItsPostsWhoseRowsFollowAnEdit() throws Exception {
        openFeedAs("ana");
        View oysters = row(R.id.fragment_follow_posts_recycler, 1);
        tapLink(commentLine(oysters, 0), "#oysters");
        settle();
        shown(HashtagFragment.class);
        assertEquals("#oysters", text(R.id.tvToolbarTitle));
        RecyclerView tagged = list(R.id.hastagsRecycler);
        // Two posts carry #oysters: chloe's first, then ana's.
        assertEquals(2, tagged.getAdapter().getItemCount());
        assertEquals("chloe", text(row(tagged, 0), R.id.tvUsername));
        assertEquals("ana", text(row(tagged, 1), R.id.tvUsername));

        tap(row(tagged, 0).findViewById(R.id.ivComment));
        // Tapping the first comment opens it for editing; the new text includes the same tag, so
        // the post stays in the listing.
        tap(row(R.id.commentsRecycler, 0).findViewById(R.id.editContainer));
        ((EditText) main.findViewById(R.id.etWriteComment)).setText("Save me two #oysters");
        tap(R.id.ivConfirm);
        shown(CommentsFragment.class);
        back();
        shown(HashtagFragment.class);
        // A comment line shows the author's name before the text.
        assertEquals("ana Save me two #oysters", commentLine(row(R.id.hastagsRecycler, 0), 0).getText().toString());
    }

    @Test
    public void aTagInTheCommentsScreenListsItsPosts() throws Exception {
        // Ben tags the new post "#Brooklyn" with a capital letter, while the link tapped below
        // reads "#brooklyn"; both Tony's Corner Pizza posts are then listed, newest first.
        call("ben", "create_post", "restaurant_id=101&name=Calzone&rating=3&text=Late night #Brooklyn");
        openFeedAs("ana");
        tap(row(R.id.fragment_follow_posts_recycler, 1).findViewById(R.id.ivComment));
        tapLink((TextView) row(R.id.commentsRecycler, 0).findViewById(R.id.tvComment), "#brooklyn");
        settle();
        shown(HashtagFragment.class);
        RecyclerView tagged = list(R.id.hastagsRecycler);
        assertEquals(2, tagged.getAdapter().getItemCount());
        assertEquals("Calzone @ Tony's Corner Pizza", text(row(tagged, 0), R.id.tvDishName));
        assertEquals("Margherita Slice @ Tony's Corner Pizza", text(row(tagged, 1), R.id.tvDishName));
    }
}
