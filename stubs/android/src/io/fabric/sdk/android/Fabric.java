// Stand-in for Fabric: records the kits it is started with and does nothing more.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... kits) {
        Fabric.kits.addAll(Arrays.asList(kits));
    }

    public static List<Object> getKits() {
        return kits;
    }
}
