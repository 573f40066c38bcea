// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
