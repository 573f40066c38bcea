// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services Maps SDK), which can't run here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load for the stand-in map: always ready. */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
