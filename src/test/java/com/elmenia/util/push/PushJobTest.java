/*
 * Runs push notifications end to end as ana. After launch, the test runs the registration intent
 * service the app started and polls the app server until ana's device token appears. push feeds a
 * message Bundle to MyGcmListenerService and returns the notification it posted. tap starts the
 * MainActivity held in that notification's content intent, and the fragment shown tells whether
 * the profile or the post opened.
 */
package com.elmenia.util.push;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.profile.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration after log-in, and pushes that open a profile or a post. */
public class PushJobTest extends JobTest {

    @Test
    public void theDeviceIsRegisteredAndPushesOpenTheProfileAndThePost() throws Exception {
        loggedInAs("ana", "secret11");
        launch();
        settle(1500);
        // startedService returns the intent the app sent to start this service; building and
        // starting the service runs its work inside the test.
        Intent registration = startedService(RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The token registration is expected to produce, built from the sender id.
        String token = app.getString(R.string.gcm_defaultSenderId) + ":GCM:com.elmenia";
        long end = System.currentTimeMillis() + 10000;
        while (devicesOf("ana").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(List.of(token), devicesOf("ana"));

        // ben follows ana (activity 13), then chloe likes ana's post 301 (activity 23).
        Activity profile = tap(push("ben started following you", "13", "2", null));
        settle(1500);
        Fragment shown = profile.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        assertTrue(shown instanceof ProfileFragment);
        assertEquals(2, shown.getArguments().getInt("USER_ID"));
        assertTrue(shows(shown.getView(), "ben"));

        // Any other action opens the post, here post 301.
        Activity post = tap(push("chloe liked your dish", "23", "3", "301"));
        settle(1500);
        shown = post.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        assertTrue(shown instanceof UsersFragmentLinear);
        assertTrue(shows(shown.getView(), "Margherita Slice"));
        // Two pushes give two notifications; the pause at the start of push keeps their ids apart.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void aPushWithoutAnActionOpensItsPostAndWithoutASessionTheTapGoesToWelcome() throws Exception {
        // A missing action counts as -1: any action but 13 opens the post.
        Notification n = push("ben posted a new dish", null, "2", "303");
        // The post link in the intent's data ends with the encoded path for post 303.
        String link = shadowOf(n.contentIntent).getSavedIntent().getData().getEncodedPath();
        assertTrue(link, link.endsWith("%2Fr%2Fpost%2F303%3Fr%3DYZKZKXUI"));

        Activity main = tap(n);
        // With no session, MainActivity finishes and WelcomeActivity is started instead.
        assertTrue(main.isFinishing());
        next(WelcomeActivity.class);
    }

    /** The push service hands the message to the app's listener; returns the notification shown. */
    private Notification push(String msg, String action, String fromUserId, String postId) throws Exception {
        settle(1000); // a notification's id is the time it is shown
        // The count is taken first, so exactly one new notification must appear.
        int before = shadowOf(notifications()).size();
        Bundle data = new Bundle();
        data.putString("from", app.getString(R.string.gcm_defaultSenderId));
        data.putString("msg", msg);
        // action and post_id are left out when null, to test how the listener handles their
        // absence.
        if (action != null) data.putString("action", action);
        data.putString("from_user_id", fromUserId);
        if (postId != null) data.putString("post_id", postId);
        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(before + 1, all.size());
        // Matches on the text, so the order of the list does not matter.
        for (Notification n : all)
            if (msg.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return n;
        throw new AssertionError("no notification reads " + msg);
    }

    /** Taps the notification: its content intent starts the activity it names. */
    private Activity tap(Notification n) throws Exception {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // Every tap is expected to target MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> devicesOf(String username) {
        // get throws if the server has no member with that username.
        return server.members().stream().filter(m -> m.username.equals(username)).findFirst().get().devices;
    }

    static boolean shows(View v, String text) {
        // Depth-first search for a TextView anywhere under v whose text contains the given text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
