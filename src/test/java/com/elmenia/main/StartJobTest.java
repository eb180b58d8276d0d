/*
 * Checks how the program starts: with no session, with a stored one, and with one the server
 * refuses. Only a session that works reaches the feed, the drawer and push registration.
 */
package com.elmenia.main;

import android.app.Activity;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.util.models.Member;
import com.elmenia.util.push.RegistrationIntentService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start, with and without a stored session. */
public class StartJobTest extends JobTest {
    @Test
    public void withoutASessionTheWelcomeScreenComesUp() throws Exception {
        Activity main = launch();
        // Without a session MainActivity finishes itself at once.
        assertTrue(main.isFinishing());
        next(WelcomeActivity.class);
    }

    @Test
    public void aStoredSessionOpensTheFeedWithTheDrawerAndPushRegistration() throws Exception {
        loggedInAs("ana", "secret11");
        MainActivity main = (MainActivity) launch();
        settle(1500);
        assertEquals("ana", Member.getCurrentMember().getUsername());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout) instanceof FeedFragment);
        // The drawer's fragment sits in its own frame, next to the feed.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.activity_main_drawer_frame_layout) instanceof DrawerFragment);
        startedService(RegistrationIntentService.class);
    }

    @Test
    public void aRefusedSessionGoesToWelcome() throws Exception {
        // A cookie the server does not accept; the start must still reach WelcomeActivity.
        app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0).edit()
                .putString("Cookie", "sessionid=stale").commit();
        launch();
        next(WelcomeActivity.class);
    }
}
