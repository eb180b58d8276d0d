/*
 * Covers log-in on AlreadyMemberActivity by username or by e-mail, the forgotten-password form,
 * and Twitter log-in, each reached from Welcome through loginScreen. logIn types the credentials
 * and taps done. Each test then checks the last message bar, whether the screen finishes, and
 * which member is current. The Twitter tests put the session into the twitter.token and
 * twitter.secret system properties, and forgetTwitter clears them after every test.
 */
package com.elmenia.login.activities;

import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.util.models.Member;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in and forgotten password, and Twitter. */
public class LogInJobTest extends LoginJobBase {

    private AlreadyMemberActivity loginScreen() throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.already_member_text_view);
        // Welcome finishes as soon as the login link is tapped, unlike the e-mail sign-up button,
        // which keeps it.
        assertTrue(welcome.isFinishing());
        return next(AlreadyMemberActivity.class);
    }

    private void logIn(AlreadyMemberActivity login, String user, String password) throws InterruptedException {
        // Both fields are filled in one type call, and the tap then settles for 100 ms.
        type(login, R.id.activity_already_member_user_edit_text, user, R.id.activity_already_member_pass_edit_text, password);
        tap(login, R.id.activity_already_member_done_btn);
    }

    @After
    public void forgetTwitter() {
        System.clearProperty("twitter.token");
        System.clearProperty("twitter.secret");
    }

    @Test
    public void aMemberLogsInByUsernameAfterAWrongPassword() throws Exception {
        AlreadyMemberActivity login = loginScreen();
        logIn(login, "ben", "secret11");
        // A wrong password keeps the same screen open, so the second attempt reuses the form.
        assertEquals("couldn't find account with those details... please try again", message(login));
        assertFalse(login.isFinishing());

        logIn(login, "ben", "secret22");
        MainActivity main = next(MainActivity.class);
        // Waits for the main screen to place its fragment before checking that it is the feed.
        settle(500);
        assertTrue(login.isFinishing());
        assertEquals("ben", Member.getCurrentMember().getUsername());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout) instanceof FeedFragment);
    }

    @Test
    public void anEmailLogsInAndBackGoesToWelcome() throws Exception {
        AlreadyMemberActivity login = loginScreen();
        // An e-mail is accepted in the user field, but the empty password is refused. Back then
        // returns to Welcome, from which a fresh login screen is opened.
        logIn(login, "ben@example.com", "");
        assertEquals("Must enter a password", message(login));
        login.onBackPressed();
        next(WelcomeActivity.class);

        login = loginScreen();
        logIn(login, "ben@example.com", "secret22");
        next(MainActivity.class);
        assertEquals("ben", Member.getCurrentMember().getUsername());
    }

    @Test
    public void aResetLinkGoesOnlyToAKnownAddress() throws Exception {
        AlreadyMemberActivity login = loginScreen();
        tap(login, R.id.activity_already_member_forgot_pass_image_view);
        ForgotPassActivity forgot = next(ForgotPassActivity.class);
        // Three tries on one form: "ben@example" fails the address format, an unregistered address
        // is refused, and only ben's address gets the success message.
        type(forgot, R.id.aactivity_forgot_pass_email_edit_text, "ben@example");
        tap(forgot, R.id.activity_forgot_pass_send_btn);
        assertEquals("Must enter a valid E-Mail address", message(forgot));
        type(forgot, R.id.aactivity_forgot_pass_email_edit_text, "nobody@example.com");
        tap(forgot, R.id.activity_forgot_pass_send_btn);
        assertEquals("No member has this e-mail", message(forgot));
        type(forgot, R.id.aactivity_forgot_pass_email_edit_text, "ben@example.com");
        tap(forgot, R.id.activity_forgot_pass_send_btn);
        assertEquals("Password reset request successfully sent", message(forgot));
    }

    @Test
    public void aTwitterSessionLogsIn() throws Exception {
        AlreadyMemberActivity login = loginScreen();
        System.setProperty("twitter.token", "tw-token-ben");
        System.setProperty("twitter.secret", "tw-secret-ben");
        tap(login, R.id.activity_already_member_twiter_btn);
        next(MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("ben", Member.getCurrentMember().getUsername());
    }

    @Test
    public void anUnknownOrAbsentTwitterSessionKeepsTheScreen() throws Exception {
        AlreadyMemberActivity login = loginScreen();
        // With no properties set, the tap shows no message. A known token with a wrong secret gets
        // the refusal, and neither tap starts an activity.
        tap(login, R.id.activity_already_member_twiter_btn);
        assertNull(message(login));
        System.setProperty("twitter.token", "tw-token-ben");
        System.setProperty("twitter.secret", "wrong");
        tap(login, R.id.activity_already_member_twiter_btn);
        assertEquals("Unknown Twitter account", message(login));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
