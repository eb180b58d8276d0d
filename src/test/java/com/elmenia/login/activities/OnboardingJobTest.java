/*
 * Takes a member newly signed up by e-mail to the location step and checks where each answer
 * leads. A granted permission opens city selection. A chosen city or a location fix sets the
 * member's city and opens the suggestions. A denied permission or disabled GPS goes straight to
 * the suggestions. answer replays the permission flow by granting in the shadow application and
 * then calling onRequestPermissionsResult itself with the chosen result. The suggestions test ends
 * by asking the server which members the new member follows.
 */
package com.elmenia.login.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.Member;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding: the location permission, the city, and following suggested members. */
public class OnboardingJobTest extends LoginJobBase {
    /**
     * The one permission that answer uses, in both the grant and the callback.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /** A new member, signed up with e-mail, on the location step. */
    private AskForLocationActivity signedUp() throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.activity_welcome_email_login_button);
        MailLoginActivity form = next(MailLoginActivity.class);
        // The mobile number stays empty, so sign-up goes to the location step and not to phone
        // verification.
        type(form, R.id.activity_mail_login_username_edit_text, "zoe",
                R.id.activity_mail_login_name_edit_text, "Zoe Quinn",
                R.id.activity_mail_login_email_edit_text, "zoe@example.com",
                R.id.activity_mail_login_pass_edit_text, "secret99");
        tap(form, R.id.activity_mail_login_create_btn);
        return next(AskForLocationActivity.class);
    }

    /** Taps "got it" and answers the permission dialog. */
    private void answer(AskForLocationActivity ask, int grant) throws InterruptedException {
        tap(ask, R.id.activity_ask_for_location_got_it_btn);
        // The callback below is sent with the same request code 2 that the activity used.
        assertEquals(2, shadowOf(ask).getLastRequestedPermission().requestCode);
        if (grant == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(FINE);
        ask.onRequestPermissionsResult(2, FINE, new int[]{grant});
        settle();
        assertTrue(ask.isFinishing());
    }

    /**
     * getChildAt counts only attached rows, so position means a row laid out on screen, not an
     * adapter position.
     */
    private static String row(RecyclerView list, int position, int textId) {
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    @Test
    public void aCityIsSearchedAndChosenThenTheChosenSuggestionsAreFollowed() throws Exception {
        answer(signedUp(), PackageManager.PERMISSION_GRANTED);
        SelectCityActivity select = next(SelectCityActivity.class);
        assertEquals(MemberLocationStatus.WAITING_FOR_LOCATION, Member.getMemberLocationStatus());
        RecyclerView cities = select.findViewById(R.id.citiesRecycler);
        // Three cities at the start. "Xyz" filters them to none, clear restores all three, and
        // "LON" in capitals still matches London alone.
        assertEquals(3, cities.getChildCount());
        assertEquals("New York", row(cities, 0, R.id.tvName));
        type(select, R.id.etSearch, "Xyz");
        settle(100);
        assertEquals(0, cities.getChildCount());
        tap(select, R.id.btn_clear);
        assertEquals(3, cities.getChildCount());
        type(select, R.id.etSearch, "LON");
        settle(100);
        assertEquals(1, cities.getChildCount());
        tap(cities.getChildAt(0).findViewById(R.id.list_item_container));
        assertTrue(select.isFinishing());
        assertEquals("London", Member.getMemberCity().getName());

        SuggestedUsersActivity suggested = next(SuggestedUsersActivity.class);
        RecyclerView users = suggested.findViewById(R.id.suggestedUsersRecycler);
        // Eight suggestions, all preselected as FOLLOWING. Tapping the first one's button flips it
        // to FOLLOW, so done follows the other seven.
        assertEquals(8, users.getAdapter().getItemCount());
        assertEquals("FOLLOWING", row(users, 0, R.id.suggested_list_item_is_followed_btn));
        String skipped = row(users, 0, R.id.suggested_list_item_username_tv);
        tap(users.getChildAt(0).findViewById(R.id.suggested_list_item_is_followed_btn));
        assertEquals("FOLLOW", row(users, 0, R.id.suggested_list_item_is_followed_btn));
        tap(suggested, R.id.doneBtn);
        next(MainActivity.class);

        // ask sends the session cookie the app stored, so the server answers for the new member.
        // The skipped username must be absent from the seven.
        JSONArray followed = ask("list_activity_members?followed_by=" + Member.getCurrentMember().getId()).getJSONArray("members");
        assertEquals(7, followed.length());
        for (int i = 0; i < followed.length(); i++)
            assertFalse(skipped.equals(followed.getJSONObject(i).getString("username")));
    }

    @Test
    public void theFirstLocationFixGivesTheCity() throws Exception {
        answer(signedUp(), PackageManager.PERMISSION_GRANTED);
        SelectCityActivity select = next(SelectCityActivity.class);
        // A GPS fix at 40.7127, -74.0059, stamped with the current time. It is delivered by
        // simulateLocation, and the city step then picks New York and moves on by itself.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7127);
        fix.setLongitude(-74.0059);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
        next(SuggestedUsersActivity.class);
        assertTrue(select.isFinishing());
        assertEquals(MemberLocationStatus.LOCATION_ARRIVED, Member.getMemberLocationStatus());
        assertEquals("New York", Member.getMemberCity().getName());
    }

    @Test
    public void aDeniedPermissionOrGpsOffGoesToTheSuggestions() throws Exception {
        // A denial records PERMISSION_DENIED and skips city selection.
        answer(signedUp(), PackageManager.PERMISSION_DENIED);
        assertEquals(MemberLocationStatus.PERMISSION_DENIED, Member.getMemberLocationStatus());
        next(SuggestedUsersActivity.class);

        // With GPS off, even a granted permission skips the city step and records
        // PROVIDER_DISABLED. The location step is started directly because the member is already
        // signed up.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        answer((AskForLocationActivity) start(new Intent(app, AskForLocationActivity.class)), PackageManager.PERMISSION_GRANTED);
        assertEquals(MemberLocationStatus.PROVIDER_DISABLED, Member.getMemberLocationStatus());
        next(SuggestedUsersActivity.class);
    }

    @Test
    public void backOnTheLocationStepLogsOut() throws Exception {
        AskForLocationActivity ask = signedUp();
        // Back on the location step finishes it, so a new launch lands on Welcome and not on the
        // main screen.
        ask.onBackPressed();
        settle();
        assertTrue(ask.isFinishing());
        launch();
        next(WelcomeActivity.class);
    }
}
