// Stand-in for com.mapzen.tangram.MapController (Tangram ES map renderer, native), which can't run here.
// It draws nothing: it keeps position, zoom and markers, and maps screen pixels linearly around the position
// (256 dp per 360 degrees at zoom 0).
package com.mapzen.tangram;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapController {
    private static final float MAX_ZOOM = 20.5f;
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private LngLat position = new LngLat(0, 0);
    private float zoom;

    /** view: the map's view, whose size the screen positions refer to. */
    public MapController(View view) {
        this.view = view;
    }

    public Marker addMarker() {
        Marker marker = new Marker();
        markers.add(marker);
        return marker;
    }

    public boolean removeMarker(Marker marker) {
        return markers.remove(marker);
    }

    public void removeAllMarkers() {
        markers.clear();
    }

    public LngLat getPosition() {
        return position;
    }

    public void setPosition(LngLat position) {
        this.position = position;
    }

    /** Moves at once: the stand-in has no frames to ease through. */
    public void setPositionEased(LngLat position, int duration) {
        this.position = position;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
    }

    public LngLat screenPositionToLngLat(PointF screenPosition) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom) * metrics.density);
        return new LngLat(position.longitude + (screenPosition.x - width / 2.0) * degreesPerPixel,
                position.latitude - (screenPosition.y - height / 2.0) * degreesPerPixel
                        * Math.cos(Math.toRadians(position.latitude)));
    }
}
