package com.elmenia.util;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    /**
     * The app has no real tracking id; this placeholder only labels the hits, which stay on the
     * device.
     */
    private static final String TRACKING_ID = "UA-0000000-1";

    private Tracker mTracker;

    /**
     * With a stored cookie MainActivity opens without WelcomeActivity, and it still calls
     * LoginManager and AccessToken, which need the Facebook SDK initialised.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Creates the tracker on first use; every caller shares it.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
