/*
 * Wraps the list of nearby driver positions. It starts empty, and the setter stores the given list
 * itself, which the getter then returns.
 */
package com.mellabex.library.model;

import java.util.ArrayList;

public class NearbyDrivers {

    ArrayList<DriverLocation> vehicleOnRoad = new ArrayList<>();

    /**
     * @return The locationObjects
     */
    public ArrayList<DriverLocation> getLocationObjects() {
        return vehicleOnRoad;
    }

    /**
     * @param locationObjects The locationObjects
     */
    public void setLocationObjects(ArrayList<DriverLocation> locationObjects) {
        this.vehicleOnRoad = locationObjects;
    }
}
