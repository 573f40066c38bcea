package com.mellabex.library.model;

/**
 * One vehicle of the nearby-drivers answer, read by Gson from the "vehicleOnRoad" list.
 */
public class DriverLocation {

    private double latitude;
    private double longitude;
    private String vehicleCategoryCommonName;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The common name of the vehicle's category, which picks its map marker.
     */
    public String getVehicleCategoryCommonName() {
        return vehicleCategoryCommonName;
    }
}
