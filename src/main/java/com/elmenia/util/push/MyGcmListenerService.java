/*
 * Turns each incoming push message into a system notification that opens the main activity. The
 * message bundle supplies the text and an action code. Action 13 builds a profile path from the
 * sender's user id, and any other action builds a post path from the post id.
 */
package com.elmenia.util.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.elmenia.R;
import com.elmenia.main.MainActivity;

public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("TAG", "message received");
        createNotification(data);
        super.onMessageReceived(from, data);
    }

    private void createNotification(Bundle data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String msg = data.getString("msg", "");

        Intent intent = new Intent(this, MainActivity.class);
        // Missing keys default to -1, so a message without ids still builds a path ending in -1. A
        // value that is not numeric makes parseInt throw NumberFormatException, and no
        // notification is posted.
        int action = Integer.parseInt(data.getString("action", "-1"));
        if (action == 13) {
            int user_id = Integer.parseInt(data.getString("from_user_id", "-1"));
            intent.setData(new Uri.Builder().appendPath("https://www.cellar-social.example/r/profile/" + user_id + "?r=YZKZKXUI").build());
        } else {
            int post_id = Integer.parseInt(data.getString("post_id", "-1"));
            intent.setData(new Uri.Builder().appendPath("https://www.cellar-social.example/r/post/" + post_id + "?r=YZKZKXUI").build());
        }
        Notification notification = new NotificationCompat.Builder(this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.app_icon)
                .setContentText(msg).setContentIntent(PendingIntent.getActivity(this, 98, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The current time cast to int is the notification id, so each message gets its own entry
        // instead of replacing the last one. Two messages in the same millisecond would share an
        // id.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }
}
