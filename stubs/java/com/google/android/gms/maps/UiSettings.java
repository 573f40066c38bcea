// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

/** The map's control and gesture switches; all on by default, as on the real map. Only scroll gestures act. */
public final class UiSettings {
    boolean scrollGestures = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
