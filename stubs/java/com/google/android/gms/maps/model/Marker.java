// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/** A marker placed on a GoogleMap stand-in; it stays in the map's marker list until removed. */
public final class Marker {
    private final List<Marker> owner;
    private final Consumer<Marker> infoWindow;

    /** owner: the map's marker list; infoWindow: shows this marker's info window on the map. */
    public Marker(MarkerOptions options, List<Marker> owner, Consumer<Marker> infoWindow) {
        this.owner = owner;
        this.infoWindow = infoWindow;
    }

    public void setPosition(LatLng position) {
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }
}
