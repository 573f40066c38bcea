// Stand-in for com.google.android.maps.OverlayItem (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    final GeoPoint point;
    Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
