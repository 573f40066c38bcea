// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** A camera move: gives the new camera position for the map it is applied to. */
public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> move;

    CameraUpdate(Function<GoogleMap, CameraPosition> move) {
        this.move = move;
    }
}
