// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

/** Names the image of a marker: a drawable resource id. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
