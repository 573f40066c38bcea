// Stand-in for com.mapzen.tangram.LngLat (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram;

public class LngLat {
    public final double longitude;
    public final double latitude;

    public LngLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
