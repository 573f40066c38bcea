package com.mellabex.library.model;

import android.content.Context;

import com.mellabex.library.R;

/**
 * A container to hold service level data.
 *
 */
public class ServiceLevelData {

    // Service level name
    private String name = "";

    // Service level description
    private String description = "";

    /**
     * @param name        Name of service level
     * @param description Description of service level
     */
    public ServiceLevelData(String name, String description) {
        // Goes through the setters, so a null argument replaces the "" default.
        setName(name);
        setDescription(description);
    }

    /**
     * Service Level Name From ID
     *
     * @param serviceLevelId Int - Service Level
     * @return String. Returns the name of the service level assigned to the ID passed in
     */
    public static String getServiceLevelNameFromId(int serviceLevelId, Context context) {
        // Any id other than 2 or 3, including 0 and negative ids, yields the standard name.
        String serviceName = "";

        // Basic Level
        serviceName = context.getResources().getString(R.string.b_vp_standard);

        // Premium Level
        if (serviceLevelId == 2) {
            serviceName = context.getResources().getString(R.string.b_vp_premium);
        }

        // Exclusive Level
        if (serviceLevelId == 3) {
            serviceName = context.getResources().getString(R.string.b_vp_exclusive);
        }

        return serviceName;
    }

    /**
     * @return Returns the description assigned to the basic service.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description assigned to the basic service.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The name assigned to the service level.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name assigned to the service level.
     */
    public void setName(String name) {
        this.name = name;
    }
}
