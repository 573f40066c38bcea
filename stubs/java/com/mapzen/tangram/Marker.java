// Stand-in for com.mapzen.tangram.Marker (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram;

import com.mapzen.tangram.geometry.Polyline;

/** A marker on a MapController stand-in; the stand-in draws nothing, so it keeps nothing of its look or place. */
public class Marker {

    Marker() {
    }

    public void setDrawable(int drawableId) {
    }

    public void setStylingFromString(String styling) {
    }

    public void setPoint(LngLat point) {
    }

    public void setPolyline(Polyline polyline) {
    }
}
