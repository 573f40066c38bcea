// Stand-in for com.google.android.maps.Overlay (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something a MapView draws over its map and offers taps to. */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** True when the tap was taken by this overlay. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
