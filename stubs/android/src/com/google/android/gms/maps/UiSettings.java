// Stand-in for the Maps SDK's UiSettings: records which gestures and buttons the app allows.
package com.google.android.gms.maps;

/**
 * Settings are only stored and change nothing, unlike the library's map, which obeys each.
 */
public class UiSettings {

    private boolean rotateGestures = true, tiltGestures = true, scrollGestures = true, zoomGestures = true,
            myLocationButton = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
