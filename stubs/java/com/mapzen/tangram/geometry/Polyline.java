// Stand-in for com.mapzen.tangram.geometry.Polyline (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram.geometry;

import com.mapzen.tangram.LngLat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Polyline {
    private final List<LngLat> points;
    private final Map<String, String> properties;

    public Polyline(List<LngLat> polyline, Map<String, String> properties) {
        this.points = new ArrayList<>(polyline);
        this.properties = properties != null ? new HashMap<>(properties) : new HashMap<>();
    }
}
