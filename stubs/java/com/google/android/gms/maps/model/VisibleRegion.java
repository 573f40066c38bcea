// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /** Top-left and bottom-right corners of the map view. */
    public final LatLng farLeft;
    public final LatLng nearRight;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }
}
