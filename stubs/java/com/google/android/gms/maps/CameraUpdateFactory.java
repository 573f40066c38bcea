// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(m -> new CameraPosition(m.getCameraPosition().target, m.getCameraPosition().zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(m -> new CameraPosition(m.getCameraPosition().target, m.getCameraPosition().zoom - 1));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(m -> new CameraPosition(latLng, zoom));
    }

    /** Centres the bounds and takes the largest zoom that shows them inside the view less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(m -> m.fit(bounds, padding));
    }
}
