// Stand-in for com.google.android.maps.MapActivity (Google APIs add-on, Maps v1), which can't run here.
package com.google.android.maps;

import android.app.Activity;

/** The Activity base that a MapView's screen must have. */
public abstract class MapActivity extends Activity {

    /** Whether the screen shows route information (the Maps terms ask the app to say so). */
    protected abstract boolean isRouteDisplayed();
}
