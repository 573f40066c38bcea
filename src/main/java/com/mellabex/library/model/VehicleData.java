package com.mellabex.library.model;

/**
 * Container to hold data about a vehicle
 *
 */
public class VehicleData {

    private String mMake;
    private String mModel;
    private String mColour;
    private String mPlate;

    /**
     * Blank Constructor
     */
    public VehicleData() {
        // The blank constructor gives empty strings, so its getters return "" rather than null.
        // The full constructor and the setters store null as given.
        mMake = "";
        mModel = "";
        mColour = "";
        mPlate = "";
    }

    /**
     * Full Constructor
     *
     * @param make   String
     * @param model  String
     * @param colour String
     * @param plate  String
     */
    public VehicleData(String make, String model, String colour, String plate) {
        mMake = make;
        mModel = model;
        mColour = colour;
        mPlate = plate;
    }

    /**
     * Get make
     */
    public String getMake() {
        return mMake;
    }

    /**
     * Get model
     */
    public String getModel() {
        return mModel;
    }

    /**
     * Get colour
     */
    public String getColour() {
        return mColour;
    }

    /**
     * Get plate
     */
    public String getPlate() {
        return mPlate;
    }

    /**
     * Set Make
     *
     * @param make String
     */
    public void setMake(String make) {
        mMake = make;
    }

    /**
     * Set model
     *
     * @param model String
     */
    public void setModel(String model) {
        mModel = model;
    }

    /**
     * Set colour
     *
     * @param colour String
     */
    public void setColour(String colour) {
        mColour = colour;
    }

    /**
     * Set plate
     *
     * @param plate String
     */
    public void setPlate(String plate) {
        mPlate = plate;
    }
}
