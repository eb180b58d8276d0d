// Stand-in for the Maps SDK's BitmapDescriptor: the image of a marker, by drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
