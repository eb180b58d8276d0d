/*
 * Drives the Facebook sign-in paths of the Welcome and login screens against the app server. A tap
 * on a Facebook button starts the SDK's login activity for a result, and signIn answers that
 * request with an AccessToken it builds. Each test then checks which screen follows, who the
 * current member is, or what the server stored. The static block installs one URLConnection
 * content handler for the JVM that returns the connection's raw input stream for every content
 * type.
 */
package com.elmenia.login.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.util.models.Member;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;

import appserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with Facebook. */
public class FacebookJobTest extends LoginJobBase {
    static {
        // Android's URL.getContent() gives an image as its stream, the JVM's as an AWT image source.
        try {
            // The factory can be set only once per JVM, and a second call throws an Error, which
            // the catch absorbs.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // by another sandbox in this JVM
        }
    }

    /**
     * Answers the sign-in screen that the tap opened as the sign-in service does, with an access
     * token of the Facebook user; the SDK hands the app's registered callback a LoginResult.
     */
    private void signIn(Activity activity, String token, String facebookId) throws Exception {
        // Pops the start-for-result that the tap recorded. The assert also drains the same intent
        // from the application's started list, so the wait loop below sees only activities started
        // after the result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(started.intent, shadowOf(app).getNextStartedActivity());
        // LoginClient's Request and Result are not public, so the token result is built by
        // reflection through the static createTokenResult(Request, AccessToken).
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request, AccessToken.class);
        tokenResult.setAccessible(true);
        // The token carries three permissions; the remaining arguments are left null.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "user_friends", "email"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The request is the one the SDK parceled into the login intent, so the Result matches the
        // login the SDK is waiting for. receiveResult then hands it to the activity's
        // onActivityResult with RESULT_OK.
        Object result = tokenResult.invoke(null,
                started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), accessToken);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
        // The SDK asks Graph for the profile on threads of its own: wait for a screen or a message.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for at most 20 s and stops as soon as an activity is started or a
        // message bar shows. On timeout it returns without error, and the caller's next assertion
        // fails.
        while (shadowOf(app).peekNextStartedActivity() == null && message(activity) == null
                && System.currentTimeMillis() < end) {
            settle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aKnownMemberLogsInFromWelcome() throws Exception {
        WelcomeActivity welcome = welcome();
        // The button on Welcome itself, so Welcome is the activity that receives the result and
        // that finishes.
        tap(welcome, R.id.activity_welcome_facebook_login_button);
        signIn(welcome, "fb-token-ana", "fb-1001");
        next(MainActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals("ana", Member.getCurrentMember().getUsername());
    }

    @Test
    public void aKnownMemberLogsInFromTheLoginScreen() throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.already_member_text_view);
        AlreadyMemberActivity login = next(AlreadyMemberActivity.class);
        tap(login, R.id.activity_already_member_facebook_btn);
        signIn(login, "fb-token-chloe", "fb-1003");
        next(MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("chloe", Member.getCurrentMember().getUsername());
    }

    @Test
    public void aNewMemberChoosesAUsernameAndGetsTheFacebookPicture() throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.activity_welcome_facebook_login_button);
        // fb-2001 has no member yet, so the same sign-in leads to the sign-up form, with the
        // e-mail prefilled, instead of MainActivity.
        signIn(welcome, "fb-token-nina", "fb-2001");
        FacebookSignUpActivity form = next(FacebookSignUpActivity.class);
        assertEquals("nina@example.com", ((EditText) form.findViewById(R.id.activity_facebook_email_edit_text)).getText().toString());
        tap(form, R.id.activity_facebook_create_btn);
        // First an empty username is refused, then "ana", which belongs to another member, and
        // only then is "nina" accepted.
        assertEquals("Must enter a username", message(form));
        type(form, R.id.activity_facebook_user_name_edit_text, "ana");
        tap(form, R.id.activity_facebook_create_btn);
        assertEquals("This username is taken", message(form));

        type(form, R.id.activity_facebook_user_name_edit_text, "nina");
        tap(form, R.id.activity_facebook_create_btn);
        SuggestedUsersActivity suggested = next(SuggestedUsersActivity.class);
        tap(suggested, R.id.doneBtn);
        // External storage that can't be written, as before the storage permission is granted.
        File noStorage = File.createTempFile("storage", "");
        // A regular temporary file stands as the storage root, so its "sd" child can never be
        // created as a directory.
        ShadowEnvironment.setExternalStorageDirectory(noStorage.toPath().resolve("sd"));
        next(MainActivity.class);
        // Gives the app time after MainActivity opens; the stored record then carries the Facebook
        // id, the first name and an image.
        settle(1500);
        Store.Member nina = server.members().stream().filter(m -> m.username.equals("nina")).findFirst().get();
        assertEquals("fb-2001", nina.facebook_id);
        assertEquals("Nina", nina.first_name);
        assertNotNull(nina.image);
        noStorage.delete();
    }

    @Test
    public void anUnknownAccountIsRefusedOnTheLoginScreen() throws Exception {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.already_member_text_view);
        AlreadyMemberActivity login = next(AlreadyMemberActivity.class);
        tap(login, R.id.activity_already_member_facebook_btn);
        signIn(login, "fb-token-nina", "fb-2001");
        // The login screen does not fall back to sign-up: it shows the refusal, and no member with
        // that Facebook id is created.
        assertEquals("facebook login errorNo member for this Facebook account yet: choose a username", message(login));
        assertTrue(server.members().stream().noneMatch(m -> "fb-2001".equals(m.facebook_id)));
    }
}
