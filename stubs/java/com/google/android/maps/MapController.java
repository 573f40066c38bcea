// Stand-in for com.google.android.maps.MapController (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

/** Moves its MapView's centre and zoom; moves happen at once (no animation frames here). */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int level) {
        return mapView.setZoom(level);
    }

    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return mapView.setZoom(before - 1) != before;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
