// Stand-in for com.google.android.maps.Projection (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /** Fills out (a new Point when out is null) with the pixel of the point on the map view. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}
