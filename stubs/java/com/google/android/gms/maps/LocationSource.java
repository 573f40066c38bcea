// Stand-in for com.google.android.gms.maps.LocationSource (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

import android.location.Location;

/** Feeds a map's my-location layer: the map activates it with its listener and deactivates it again. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
