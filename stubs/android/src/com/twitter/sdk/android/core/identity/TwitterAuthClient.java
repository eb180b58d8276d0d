// Stand-in for the Twitter SDK's TwitterAuthClient: signs in with a token and secret that the run supplies.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * There is no Twitter sign-in screen here. The session's token and secret come from the system
 * properties twitter.token and twitter.secret (user name: twitter.username); without them the
 * sign-in fails.
 */
public class TwitterAuthClient {

    private final TwitterCore core = TwitterCore.getInstance();

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String token = System.getProperty("twitter.token");
        String secret = System.getProperty("twitter.secret");
        if (token == null || secret == null) {
            callback.failure(new TwitterException("No twitter.token and twitter.secret given"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                System.getProperty("twitter.username", ""));
        core.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    /** authorize completes without opening another screen, so no result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
