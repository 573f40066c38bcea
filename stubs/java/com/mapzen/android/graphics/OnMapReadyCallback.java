// Stand-in for com.mapzen.android.graphics.OnMapReadyCallback (Mapzen Android SDK), which can't run here.
package com.mapzen.android.graphics;

public interface OnMapReadyCallback {
    void onMapReady(MapzenMap map);
}
