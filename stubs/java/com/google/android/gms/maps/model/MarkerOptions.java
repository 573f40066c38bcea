// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
