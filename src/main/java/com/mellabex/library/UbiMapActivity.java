package com.mellabex.library;

import com.google.android.maps.MapActivity;

/**
 * Base for the screens built on the old Maps add-on (booking.Map and antique.FindCompany). Like
 * UbiActivity, it records in shared preferences whether the app is visible and when it was last
 * paused.
 */
public class UbiMapActivity extends MapActivity {

    @Override
    protected void onResume() {
        super.onResume();
        UbiActivity.setAppVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UbiActivity.setAppVisible(false);
        UbiActivity.setAppLastPaused(System.currentTimeMillis());
    }

    /**
     * Required by MapActivity. These screens draw no route unless a subclass says so.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
}
