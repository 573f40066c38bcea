// Stand-in for com.mapzen.tangram.geometry.Polyline (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram.geometry;

import com.mapzen.tangram.LngLat;

import java.util.List;
import java.util.Map;

public class Polyline {

    public Polyline(List<LngLat> polyline, Map<String, String> properties) {
    }
}
