/*
 * Drives the comments screen of the feed's first post through the inherited feed helpers, and
 * checks the screen against the server's list for post 301. The first test adds a comment using #
 * and @ suggestions, edits it and deletes it. The second deletes an own comment after another
 * member has commented since the feed loaded. Each step types or taps, then compares three places:
 * the comments list, the server's copy and the comment lines under the post in the feed.
 */
package com.elmenia.main.globals.comments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.feed.FeedJobTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** A post's comments, from the feed: list, add with # and @ suggestions, edit and delete one's own. */
public class CommentsJobTest extends FeedJobTest {
    /**
     * Ids of the feed's post list and the comments screen's list, used with the inherited row
     * lookup.
     */
    private static final int FEED = R.id.fragment_follow_posts_recycler, COMMENTS = R.id.commentsRecycler;

    /**
     * The comment icon on the feed's first post opens its comments, and the check fails unless the
     * comments screen is the one shown.
     */
    private void openComments() throws Exception {
        tap(row(FEED, 0).findViewById(R.id.ivComment));
        shown(CommentsFragment.class);
    }

    /**
     * Sets the comment field, or the edit screen's field with the same id, then settles so the
     * screen can react to the new text (the suggestion list) before the next step.
     */
    private void type(String text) throws Exception {
        ((EditText) main.findViewById(R.id.etWriteComment)).setText(text);
        settle();
    }

    /**
     * Reads whatever the field holds now, including any text a suggestion tap put in.
     */
    private String field() {
        return ((EditText) main.findViewById(R.id.etWriteComment)).getText().toString();
    }

    /** Taps the first suggestion under the field and gives what it showed. */
    private String suggestion(int textId, int tapId) throws Exception {
        // The text is read before the tap, since the tap changes the field and may replace the
        // list.
        View first = row(R.id.optionsRecyclerView, 0);
        String shown = text(first, textId);
        tap(first.findViewById(tapId));
        return shown;
    }

    /**
     * The server's view of post 301, with each comment's mentions, asked as ana; comment order
     * matches the screen's rows.
     */
    private JSONArray serverComments() throws Exception {
        return call("ana", "list_comments", "post_id=301&includes=mentions").getJSONArray("comments");
    }

    /** A comment line under the feed's first post. */
    private String feedComment(int index) throws Exception {
        // Each child of the post's comment container is one TextView of the form "username text".
        LinearLayout lines = row(FEED, 0).findViewById(R.id.commentsContainer);
        return ((TextView) lines.getChildAt(index)).getText().toString();
    }

    private void delete(int index) throws Exception {
        // The delete control asks first, so the Robolectric latest dialog is the confirmation and
        // its okay button sends the deletion.
        tap(row(COMMENTS, index).findViewById(R.id.deleteContainer));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay));
    }

    @Test
    public void addWithSuggestionsThenEditAndDeleteTheOwnComment() throws Exception {
        openFeedAs("ana");
        openComments();
        assertEquals("2 comments", text(R.id.tvToolbarTitle));
        // A field of spaces alone is not posted: the server still holds the two comments.
        type("   ");
        tap(R.id.ivAddComment);
        assertEquals(2, serverComments().length());

        type("Great #wine #pizza");
        EditText field = main.findViewById(R.id.etWriteComment);
        // A full press of DEL, down then up; the assertion shows one press removes the whole
        // trailing tag "#pizza" and leaves "Great #wine ".
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("one delete takes the trailing tag alone", "Great #wine ", field());

        type("So good #bro");
        assertEquals("#brooklyn", suggestion(R.id.tvHashtag, R.id.tvHashtag));
        // The @ fragment is appended to what the hashtag pick left, so both suggestions end up in
        // one comment.
        type(field() + "@ch");
        assertEquals("chloe", suggestion(R.id.tvName, R.id.item_container));
        assertEquals("So good #brooklyn @chloe ", field());
        tap(R.id.ivAddComment);
        assertEquals("3 comments", text(R.id.tvToolbarTitle));
        // The new comment is the third row (index 2), with the field's trailing space gone.
        assertEquals("So good #brooklyn @chloe", text(row(COMMENTS, 2), R.id.tvComment));
        assertEquals("chloe", serverComments().getJSONObject(2).getJSONArray("mentions").getJSONObject(0).getString("username"));

        // The edit screen opens filled with the comment's current text.
        tap(row(COMMENTS, 2).findViewById(R.id.editContainer));
        shown(EditCommentFragment.class);
        assertEquals("So good #brooklyn @chloe", field());
        type("Even better @be");
        assertEquals("ben", suggestion(R.id.tvName, R.id.item_container));
        tap(R.id.ivConfirm);
        shown(CommentsFragment.class);
        // The list, the server and, after going back, the feed must all show the same edited text.
        assertEquals("Even better  @ben", text(row(COMMENTS, 2), R.id.tvComment));
        assertEquals("Even better  @ben", serverComments().getJSONObject(2).getString("text"));
        back();
        assertEquals("ana Even better  @ben", feedComment(2));

        // Deleting from the comments screen must also drop the line from the feed, leaving two
        // lines.
        openComments();
        delete(2);
        assertEquals("2 comments", text(R.id.tvToolbarTitle));
        assertEquals(2, serverComments().length());
        back();
        assertEquals(2, ((LinearLayout) row(FEED, 0).findViewById(R.id.commentsContainer)).getChildCount());
    }

    @Test
    public void anOwnCommentIsDeletedAfterOthersCommentedSinceTheFeedLoaded() throws Exception {
        openFeedAs("ana");
        // ben's comment reaches the server after ana's feed has loaded, so the feed and the
        // comments screen disagree on what exists.
        call("ben", "create_comment", "post_id=301&text=Me too");
        openComments();
        type("Mine");
        tap(R.id.ivAddComment);
        // Two earlier comments, ben's and ana's new one give four; ana's own is the last row,
        // index 3.
        assertEquals("4 comments", text(R.id.tvToolbarTitle));
        delete(3);
        assertEquals("3 comments", text(R.id.tvToolbarTitle));
        back();
        // After the deletion the feed's third line must be ben's comment, not a neighbour removed
        // by position.
        assertEquals("ben Me too", feedComment(2));
    }
}
