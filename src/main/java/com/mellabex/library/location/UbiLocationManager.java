/*
 * Tracks the device location with one listener registered on the GPS and network providers, and
 * stops on the first fix it receives. startListeningWithLocationManager registers that listener on
 * whichever providers report enabled, stores that choice as a shared preference, and schedules a
 * fallback five seconds later that reads a provider's last known location. The listener's
 * onLocationChanged records the fix and calls stopListening, which unregisters the listener and
 * clears both the LocationManager reference and the static singleton. The singleton is created
 * lazily by getInstance, so after a stop the next getInstance call builds a fresh instance.
 */
package com.mellabex.library.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;

public class UbiLocationManager extends UbiLocation {
    private LocationManager mLocMan = null;
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;
    /**
     * Shared instance returned by getInstance; stopListening sets it back to null so that a later
     * getInstance call creates a new object.
     */
    public static UbiLocationManager mLocationManager = null;
    private boolean mIsListening = false;

    public static UbiLocationManager getInstance() {
        if (mLocationManager == null) {
            mLocationManager = new UbiLocationManager();
        }
        return mLocationManager;
    }

    /**
     * One listener object serves both providers, so a single removeUpdates call on it unregisters
     * it from all of them.
     */
    private LocationListener mMyLocationManagerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLastKnownLocation(location);
            Log.d("newlog","onConnected: 5");
            // Only the first fix is used; listening ends as soon as one location arrives from
            // either provider.
            stopListening();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Acts only while the stored preference is on. removeUpdates(this) unregisters the
            // listener from both providers, so it is registered again on the one still enabled.
            if (isLocationManagerEnabled()) {
                if (provider == null) {
                    return;
                }
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    mLocMan.removeUpdates(this);
                    mGpsEnabled = false;
                    if (!mNetworkEnabled) {
                        mIsListening = false;
                    } else {
                        mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    }
                } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    mLocMan.removeUpdates(this);
                    mNetworkEnabled = false;
                    if (!mGpsEnabled) {
                        mIsListening = false;
                    } else {
                        mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    }
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Returns false, and stores the preference as false, when neither provider reports enabled;
     * otherwise it registers for updates and returns true. The context is used only to fetch the
     * LocationManager when none is held yet.
     */
    public boolean startListeningWithLocationManager(Context context) {
        boolean working = true;

        if (mLocMan == null) {
            mLocMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // If the check throws SecurityException, the flag keeps its earlier value (false on a
            // new instance), so that provider is treated as unavailable.
            mGpsEnabled = mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            Logger.LOG("UbiC/MyLocation", "GPS provider not enabled");
        }
        try {
            mNetworkEnabled = mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            Logger.LOG("UbiC/MyLocation", "Network provider not enabled");
        }

        if (mGpsEnabled == false && mNetworkEnabled == false) {
            setLocationManagerEnabled(false);
            working = false;
        } else {
            mIsListening = true;
            setLocationManagerEnabled(true);

            if (mGpsEnabled) {
                // A minimum time of 0 and a minimum distance of 0 ask the provider to report every
                // fix it produces.
                mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mMyLocationManagerListener);
            }

            if (mNetworkEnabled) {
                mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mMyLocationManagerListener);
            }
            // wait for location refresh
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A null mLocMan means stopListening has already run, usually after a fix
                    // arrived through the listener, so there is nothing left to fill in.
                    if (mLocMan == null) {
                        return;
                    }
                    Location locationNet = null;
                    // The cached fix is read only when the stored coordinates still equal the
                    // default ones, meaning no real location has been recorded. GPS is tried
                    // first, and network is used only if GPS gives nothing.
                    if (CommonUtils.isEqual(MyLocation.getLocationLat(), MyLocation.getDefaultLocationLatitude()) && CommonUtils.isEqual(MyLocation.getLocationLong(), MyLocation.getDefaultLocationLongitude())) {
                        Location loc = null;
                        if (mGpsEnabled) {
                            loc = mLocMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (mNetworkEnabled && loc == null) {
                            loc = mLocMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if (loc != null) {
                            locationNet = loc;
                            updateLastKnownLocation(locationNet);
                            Log.d("newlog","onConnected: 4");
                        }
                    }
                }
            };
            handler.postDelayed(runnable, 5000);

            postStartListening();
        }
        return working;
    }

    /**
     * The flag is cleared in every case, but the listener is removed only while the stored
     * preference is on. If the preference is off, mLocMan and the singleton are left in place.
     */
    protected void stopListening() {
        mIsListening = false;

        if (isLocationManagerEnabled()) {
            if (mLocMan != null) {
                try {
                    mLocMan.removeUpdates(mMyLocationManagerListener);
                    mLocMan.removeUpdates(mMyLocationManagerListener);
                } catch (Exception ex) {
                    Logger.LOG("UbiC/MyLocation", "stopListening(): " + ex.toString());
                }
                // After this, the pending five-second runnable sees a null mLocMan and returns
                // without doing anything.
                mLocMan = null;
                mLocationManager = null;
            }
        }
    }

    public boolean isCurrentlyListening() {
        return mIsListening;
    }

    protected boolean isLocationManagerEnabled() {
        // A missing key reads as true, so the manager counts as enabled until
        // startListeningWithLocationManager stores false.
        return MellabexLib.getSharedPrefs().getBoolean("location_manager_enabled", true);
    }

    protected void setLocationManagerEnabled(boolean enable) {
        SharedPreferences settings = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("location_manager_enabled", enable);
        // commit writes synchronously, so the new value is on storage before the next
        // isLocationManagerEnabled read.
        editor.commit();
    }
}
