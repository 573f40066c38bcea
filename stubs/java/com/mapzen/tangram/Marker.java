// Stand-in for com.mapzen.tangram.Marker (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram;

import com.mapzen.tangram.geometry.Polyline;

/** A marker on a MapController stand-in: keeps its image, styling and point or line. */
public class Marker {
    private int drawableId;
    private String styling;
    private LngLat point;
    private Polyline polyline;

    Marker() {
    }

    public void setDrawable(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setStylingFromString(String styling) {
        this.styling = styling;
    }

    public void setPoint(LngLat point) {
        this.point = point;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
