// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

/** The map's control and gesture switches; all on by default, as on the real map. */
public final class UiSettings {
    boolean scrollGestures = true;
    private boolean zoomGestures = true, tiltGestures = true, rotateGestures = true;
    private boolean zoomControls = true, compass = true, myLocationButton = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = zoomGestures = tiltGestures = rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
