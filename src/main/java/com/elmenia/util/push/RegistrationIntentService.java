/*
 * Fetches this app instance's push token for the configured sender and registers it with the
 * server through an add_device POST. The request sends type 2, the token and the session cookie.
 * The service stops itself after a server success or failure, or when fetching the token throws
 * IOException.
 */
package com.elmenia.util.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.elmenia.R;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor; the worker thread name
     * is left empty.
     */
    public RegistrationIntentService() {
        super("");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // getToken blocks on network I/O, which is acceptable because onHandleIntent runs on
            // the IntentService worker thread, not the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            new WNDhttpRequest.Builder(this, "add_device", HttpMethod.POST)
                    .addParams("type", 2)
                    .addParams("token", token)
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject data, Handler handler) {
                            Log.d("TAG", "RegistrationIntentService onSuccess");
                            RegistrationIntentService.this.stopSelf();
                        }

                        @Override
                        public void onFailure(JSONObject error) {
                            RegistrationIntentService.this.stopSelf();
                            Log.d("TAG", "RegistrationIntentService onFailure");
                        }
                    });

        } catch (IOException e) {
            // No request is sent when the token cannot be fetched; the exception is only printed.
            stopSelf();
            e.printStackTrace();
        }
    }
}
