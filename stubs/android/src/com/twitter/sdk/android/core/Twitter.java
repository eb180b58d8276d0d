// Stand-in for the Twitter SDK's Twitter: initialises the kit before any client is built.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    public static void initialize(Context context) {
        TwitterCore.initialize();
    }
}
