// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

/** A line drawn on a GoogleMap stand-in; the stand-in draws nothing, so it keeps nothing of its options. */
public final class Polyline {

    public Polyline(PolylineOptions options) {
    }
}
