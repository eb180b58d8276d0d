// Stand-in for GCM's InstanceID: gives the app a push token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token names the sender, the scope and the app, as "<sender id>:GCM:<package name>". */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return authorizedEntity + ":" + scope + ":" + context.getPackageName();
    }
}
