// Stand-in for the Maps SDK's VisibleRegion: the area the map view shows.
package com.google.android.gms.maps.model;

public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
