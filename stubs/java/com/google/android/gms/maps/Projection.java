// Stand-in for com.google.android.gms.maps.Projection (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** Snapshot of what the map view showed when it was taken. */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
