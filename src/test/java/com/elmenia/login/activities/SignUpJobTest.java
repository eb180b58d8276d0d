/*
 * Exercises e-mail sign-up on MailLoginActivity against the app server. form fills every field,
 * deriving the e-mail from the username. A tap on create either shows a message and keeps the
 * form, or creates the member and moves on. Without a mobile number the next step is location;
 * with one it is VerifyNumberActivity, where the code the server sent must be entered. member
 * reads the server's stored record, so each test can check what was saved or that nothing was.
 */
package com.elmenia.login.activities;

import com.elmenia.R;
import com.elmenia.util.models.Member;

import org.junit.Test;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up with e-mail, and phone verification. */
public class SignUpJobTest extends LoginJobBase {

    private MailLoginActivity form(String username, String name, String mobile) throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.activity_welcome_email_login_button);
        assertFalse(welcome.isFinishing());
        MailLoginActivity form = next(MailLoginActivity.class);
        type(form, R.id.activity_mail_login_username_edit_text, username,
                R.id.activity_mail_login_name_edit_text, name,
                R.id.activity_mail_login_email_edit_text, username + "@example.com",
                R.id.activity_mail_login_mobile_edit_text, mobile,
                R.id.activity_mail_login_pass_edit_text, "secret99");
        return form;
    }

    private Store.Member member(String username) {
        // Gives null when no member has that username, which lets a test assert that nothing was
        // created.
        return server.members().stream().filter(m -> m.username.equals(username)).findFirst().orElse(null);
    }

    @Test
    public void signingUpWithoutAPhoneGoesToTheLocationStep() throws Exception {
        MailLoginActivity form = form("zoe", "", "");
        tap(form, R.id.activity_mail_login_create_btn);
        // An empty full name is refused, and no member exists on the server yet.
        assertEquals("Must enter full name", message(form));
        assertNull(member("zoe"));

        type(form, R.id.activity_mail_login_name_edit_text, "Zoe Ann Quinn");
        tap(form, R.id.activity_mail_login_create_btn);
        next(AskForLocationActivity.class);
        assertTrue(form.isFinishing());
        Store.Member zoe = member("zoe");
        // The first word of the full name becomes first_name and the rest last_name: "Zoe Ann
        // Quinn" gives "Zoe" and "Ann Quinn".
        assertEquals("Zoe", zoe.first_name);
        assertEquals("Ann Quinn", zoe.last_name);
        assertEquals("secret99", zoe.password);
        assertNull(zoe.phone);
        assertEquals("zoe", Member.getCurrentMember().getUsername());
    }

    @Test
    public void aPhoneIsVerifiedWithTheCodeSentAgain() throws Exception {
        MailLoginActivity form = form("zoe", "Zoe Quinn", "5555550199");
        tap(form, R.id.activity_mail_login_create_btn);
        VerifyNumberActivity verify = next(VerifyNumberActivity.class);
        // The ten digits typed are stored with a leading 1, so "5555550199" becomes "15555550199".
        // phoneCode gives the code the server sent to that number.
        String phone = "15555550199", first = server.phoneCode(phone);
        assertEquals(phone, member("zoe").phone);

        tap(verify, R.id.activity_verify_number_btn);
        assertEquals("please insert the code we've sent or try the resend button", message(verify));
        // Resend issues a new code, and the first code is then refused with the wrong-code
        // message, with phone_verified still false.
        tap(verify, R.id.activity_verify_number_resend_text_view);
        assertEquals("Sent!", message(verify));
        String second = server.phoneCode(phone);
        assertNotEquals(first, second);
        type(verify, R.id.activity_verify_code_verification_edit_text, first);
        tap(verify, R.id.activity_verify_number_btn);
        assertEquals("Wrong verification code", message(verify));
        assertFalse(member("zoe").phone_verified);

        type(verify, R.id.activity_verify_code_verification_edit_text, second);
        tap(verify, R.id.activity_verify_number_btn);
        next(AskForLocationActivity.class);
        assertTrue(member("zoe").phone_verified);
    }

    @Test
    public void aShortPhoneOrATakenNameKeepsTheForm() throws Exception {
        MailLoginActivity form = form("ben", "Ben Two", "55501");
        tap(form, R.id.activity_mail_login_create_btn);
        // "55501" has 5 digits, under the minimum of 9. With the phone cleared, the form is
        // refused again because "ben" already exists, and no activity is started.
        assertEquals("Phone number must be at least 9 digits.", message(form));
        type(form, R.id.activity_mail_login_mobile_edit_text, "");
        tap(form, R.id.activity_mail_login_create_btn);
        assertEquals("This username is taken", message(form));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }
}
