// Stand-in for the Maps SDK's MarkerOptions: what a new marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    float anchorU = .5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The point of the icon that sits on the position, as fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
