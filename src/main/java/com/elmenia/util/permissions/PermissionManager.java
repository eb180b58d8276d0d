/*
 * Checks which of the given runtime permissions the activity still lacks and, if any are missing,
 * asks the system for just those. The request carries a caller-chosen code, which the activity's
 * permission result callback receives to tell which feature asked.
 */
package com.elmenia.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Request codes handed back in the permission result callback; each value here is distinct, so
 * results can be routed to the right feature.
 */
public class PermissionManager {
    public static final int MAIN_ACTIVITY_GPS_PERMISSION_REQUEST_CODE = 2;
    public static final int CREATE_POST_PERMISSIONS_REQUEST_CODE = 1;
    public static final int REQUEST_CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int MAP_FRAGMENT_GPS_PERMISSION_REQUEST_CODE = 5;

    public static boolean needToGetPermission(Activity activity, int permissionRequestCode, String... permissionNames) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permissionName : permissionNames) {
            if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permissionName);
            }
        }

        // True means a request was launched and the caller must wait for the callback; false means
        // every permission is already granted, including when no names are passed.
        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), permissionRequestCode);
            return true;
        } else {
            return false;
        }
    }
}
