// Stand-in for the Maps SDK's Marker: a marker on the map until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final LatLng position;
    private BitmapDescriptor icon;
    private final List<Marker> map;

    /** Made by GoogleMap.addMarker; map is the map's list of markers, which remove leaves. */
    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
