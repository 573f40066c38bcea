package com.mellabex.library.model;

import android.content.SharedPreferences;

import com.mellabex.library.MellabexLib;

/**
 * A container to hold the location data returned for a driver tracking request.
 * A driver tracking request will have three possible location points:
 * 1) The driver location
 * 2) The pick up location
 * 3) The destination location
 *
 */
public class TrackingLocationData {

    public static final int PICK_UP = 0;
    public static final int DESTINATION = 1;
    public static final int DRIVER = 2;

    // Earth diameter km
    private static final double EARTH_DIAMETER = 12756.4d;

    /**
     * Multiplier that converts degrees to radians.
     */
    private static final double RAD_CONVERT = Math.PI / 180.0;

    // Raw location data
    private double mLat;
    private double mLon;
    private long mAge;
    private int mTime;
    private int mType;

    // Distance of driver relative to the pick up location, in metres
    private int mBirdFlyDistance;
    private int mGoogleDistance;

    /**
     * Default constructor
     *
     * @param lat  Latitude of location
     * @param lon  Longitude of location
     * @param type Type of point
     * @param age  Age of location (time since location updated)
     */
    public TrackingLocationData(double lat, double lon, int type, long age) {
        mLat = lat;
        mLon = lon;
        mType = type;
        mAge = age;
        // -1 marks the estimated time as not set.
        mTime = -1;
    }

    /**
     * @return Latitude of the location
     */
    public double getLat() {
        return mLat;
    }

    /**
     * @return Longitude of the location
     */
    public double getLon() {
        return mLon;
    }

    /**
     * @return Age of the location, in milliseconds.
     */
    public long getAgeInMillis() {
        return mAge;
    }

    /**
     * @return If this location point is a pick up point
     */
    public boolean isPickUp() {
        return mType == PICK_UP;
    }

    /**
     * @return If this location point is a destination point
     */
    public boolean isDestination() {
        return mType == DESTINATION;
    }

    /**
     * @return If this location point is a driver point
     */
    public boolean isDriver() {
        return mType == DRIVER;
    }

    /**
     * Get the distance from the pick up location to the driver location (a.k.a. flight trajectory-
     * 'as the crow flies' distance)
     *
     * @return Distance in metres
     */
    public int getBirdFlyDistance() {
        return mBirdFlyDistance;
    }

    /**
     * Calculates the distance from the pick up location to the driver location (a.k.a. flight trajectory-
     * 'as the crow flies' distance) in metres, using the haversine formula. This method will set the value
     * into this TrackingLocationData object.
     */
    public void calculateBirdFlyDistance(TrackingLocationData pickupData) {
        // A null pickup leaves the previous distance in place, which is 0 if it was never
        // calculated.
        if (pickupData != null) {
            double lat1 = mLat; // Driver location
            double lng1 = mLon; // Driver location
            double lat2 = pickupData.getLat(); // Pick up location
            double lng2 = pickupData.getLon(); // Pick up location

            lat1 *= RAD_CONVERT;
            lat2 *= RAD_CONVERT;
            double dLat = lat2 - lat1;
            // The longitude difference is converted after subtracting, which gives the same result
            // as converting each value first.
            double dLng = (lng2 - lng1) * RAD_CONVERT;

            double a = Math.pow(Math.sin(dLat / 2d), 2d) + (Math.cos(lat1) * Math.cos(lat2))
                    * Math.pow(Math.sin(dLng / 2d), 2d);
            // Haversine gives 2R·atan2(√a, √(1−a)), and 2R is the diameter. The ×1000 turns km
            // into metres, truncated. E.g. a 1° latitude gap gives a≈7.615e-5 and atan2≈0.0087266,
            // so 12756.4 × 0.0087266 ≈ 111.32 km, stored as 111322.
            int d = (int) (EARTH_DIAMETER * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1000);

            mBirdFlyDistance = d;
        }
    }

    /**
     * @return Google driving distance of trip from driver location to pickup location in metres
     */
    public int getGoogleDistance() {
        return mGoogleDistance;
    }

    /**
     * Set Google driving distance of trip from driver location to pickup location in metres
     */
    public void setGoogleDistance(int dist) {
        this.mGoogleDistance = dist;
    }

    /**
     * Get the estimated time of arrival of the driver at the pick up point.
     *
     * @return Time, or -1 if not set.
     */
    public int getEstimatedTime() {
        return mTime;
    }

    /**
     * Set the estimated time of arrival of the driver at the pick up point.
     *
     * @param time Time
     */
    public void setEstimatedTime(int time) {
        this.mTime = time;
    }

    /**
     * @return Returns the time when the driver location was last requested from the API.
     */
    public static long getDriverLocationLastRequest() {
        // Returns 0 when no request time has been stored yet.
        SharedPreferences _prefs = MellabexLib.getSharedPrefs();
        return _prefs.getLong("driver_location_last_request", 0);
    }

    /**
     * @param time time when the driver location was last requested from the API.
     */
    public static void setDriverLocationLastRequest(long time) {
        SharedPreferences _prefs = MellabexLib.getSharedPrefs();
        SharedPreferences.Editor edit = _prefs.edit();
        edit.putLong("driver_location_last_request", time);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }
}
