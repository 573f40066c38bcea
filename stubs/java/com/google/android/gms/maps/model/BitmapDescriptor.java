// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

/** Names the image of a marker; the stand-in draws no markers, so it keeps nothing. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
