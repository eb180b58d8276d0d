/*
 * Walks the settings screens: editing the profile, changing the password, logging out and back in,
 * notification choices, and the privacy, terms and feedback actions. Results are checked on screen
 * and, through member, in the stub server's store, so a test sees what the app sent and not only
 * what it drew. The log-out test relaunches and logs in with the new password, so that password is
 * checked against the server.
 */
package com.elmenia.main.my_profile;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.login.activities.AlreadyMemberActivity;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.DrawerJob;
import com.elmenia.main.MainActivity;
import com.elmenia.main.my_profile.settings.SettingsFragment;
import com.elmenia.main.my_profile.settings.inner.EditProfileFragment;
import com.elmenia.util.models.Member;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings. */
public class SettingsJobTest extends DrawerJob {
    @Test
    public void editProfileWithAUsernameThatIsTaken() throws Exception {
        start("ana", "secret11");
        openRow(R.id.drawerSettingsBtn);
        tap(R.id.settings_fragment_editProfile_btn);
        // The form shows ten digits while the store holds eleven with a leading 1, and a save
        // leaves the phone verified.
        assertEquals("5555550101", text(R.id.activity_mail_login_mobile_edit_text));
        // A taken username is refused with a snackbar and the form stays open.
        type(R.id.activity_mail_login_username_edit_text, "ben");
        tap(R.id.activity_mail_login_create_btn);
        assertEquals("This username is taken", snackbar());
        assertTrue(shown() instanceof EditProfileFragment);

        type(R.id.activity_mail_login_username_edit_text, "ana_l");
        type(R.id.etBioEditProfile, "Slices and oysters");
        tap(R.id.activity_mail_login_create_btn);
        assertTrue(shown() instanceof SettingsFragment);
        // These checks read the server's store, so they show what the save sent.
        Store.Member ana = member(1);
        assertEquals("ana_l", ana.username);
        assertEquals("Slices and oysters", ana.bio);
        assertEquals("15555550101", ana.phone);
        assertTrue(ana.phone_verified);
    }

    @Test
    public void changePasswordLogOutRestartAndLogInWithTheNewOne() throws Exception {
        start("ana", "secret11");
        openRow(R.id.drawerSettingsBtn);
        tap(R.id.settings_fragment_changePassword_btn);
        // A password of fewer than 6 characters is refused.
        type(R.id.etPassword, "abc");
        tap(R.id.saveChangesBtn);
        assertEquals("Password must contain at least 6 characters", snackbar());
        type(R.id.etPassword, "newsecret11");
        tap(R.id.saveChangesBtn);
        assertTrue(shown() instanceof SettingsFragment);

        // Log out: cancel keeps the member in; log out ends the session and shows Welcome.
        tap(R.id.settings_fragment_logout_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out completely?", dialog.<TextView>findViewById(R.id.tv_dialog_title).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(main.isFinishing());
        tap(R.id.settings_fragment_logout_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        settle(500);
        assertTrue(main.isFinishing());
        next(WelcomeActivity.class);

        // A restart: the stored cookie names no session any more. Then a log-in with the new password.
        launch();
        next(WelcomeActivity.class).findViewById(R.id.already_member_text_view).performClick();
        AlreadyMemberActivity login = next(AlreadyMemberActivity.class);
        login.<EditText>findViewById(R.id.activity_already_member_user_edit_text).setText("ana");
        login.<EditText>findViewById(R.id.activity_already_member_pass_edit_text).setText("newsecret11");
        login.findViewById(R.id.activity_already_member_done_btn).performClick();
        settle(500);
        // The log-in must leave the new main activity open. After settling, the current member is
        // ana.
        assertFalse(next(MainActivity.class).isFinishing());
        settle(1500);
        assertEquals("ana", Member.getCurrentMember().getUsername());
    }

    @Test
    public void notificationSettingsAreKeptAndShownOnReturn() throws Exception {
        loggedInAs("ana", "secret11");
        // Two notification settings are turned on in the server before launch.
        call("update_member", "enable_follower_notif=1&enable_like_notif=1");
        launchMain();
        openRow(R.id.drawerSettingsBtn);
        tap(R.id.settings_fragment_notifications_btn);
        // Opening the screen changes nothing.
        Map<String, Integer> kept = member(1).notifs;
        assertEquals(1, (int) kept.get("enable_follower_notif"));
        assertEquals(1, (int) kept.get("enable_like_notif"));
        assertTrue(this.<Switch>view(R.id.newFollowerSwitch).isChecked());
        // checked gives positions, not ids: likes is on position 1, comments on 2.
        assertEquals(1, checked(R.id.likesRadioGroup));
        assertEquals(2, checked(R.id.commentsRadioGroup));

        // Both switches go off, comments moves to position 0 and want-try to position 1. For these
        // radio groups the stored value equals the chosen position.
        tap(R.id.newFollowerSwitch);
        tap(R.id.nearbyWantTrySwitch);
        this.<RadioGroup>view(R.id.commentsRadioGroup).getChildAt(0).performClick();
        this.<RadioGroup>view(R.id.wantTryRadioGroup).getChildAt(1).performClick();
        settle(500);
        // Map.of equality requires exactly these five keys.
        assertEquals(Map.of("enable_follower_notif", 0, "enable_nearby_notif", 0, "enable_like_notif", 1,
                "enable_comment_notif", 0, "enable_want_notif", 1), member(1).notifs);

        // Leaving and reopening the screen reads the saved state back.
        back();
        tap(R.id.settings_fragment_notifications_btn);
        assertFalse(this.<Switch>view(R.id.newFollowerSwitch).isChecked());
        assertFalse(this.<Switch>view(R.id.nearbyWantTrySwitch).isChecked());
        assertEquals(1, checked(R.id.likesRadioGroup));
        assertEquals(0, checked(R.id.commentsRadioGroup));
        assertEquals(1, checked(R.id.wantTryRadioGroup));
    }

    @Test
    public void privacyAndTermsPagesAndTheFeedbackMail() throws Exception {
        start("ana", "secret11");
        openRow(R.id.drawerSettingsBtn);
        tap(R.id.settings_fragment_privacyPolicy_btn);
        assertEquals("https://www.company.example/privacy/", shadowOf(this.<WebView>view(R.id.webView)).getLastLoadedUrl());
        back();
        tap(R.id.settings_fragment_termsOfService_btn);
        assertEquals("https://www.company.example/terms/", shadowOf(this.<WebView>view(R.id.webView)).getLastLoadedUrl());
        back();

        tap(R.id.settings_fragment_feedback_btn);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does. The
        // scheme-specific part of its mailto data is the address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hello@company.example", mail.getData().getSchemeSpecificPart());
    }

    /**
     * Linear search of the server's members by id; it returns null when none matches.
     */
    private Store.Member member(int id) {
        for (Store.Member m : server.members()) if (m.id == id) return m;
        return null;
    }

    /**
     * Returns the position of the checked button within its group, so tests compare positions and
     * not generated ids.
     */
    private int checked(int group) {
        RadioGroup radios = view(group);
        return radios.indexOfChild(radios.findViewById(radios.getCheckedRadioButtonId()));
    }
}
