package com.mellabex.library.model.place;

/**
 * Abstract class to represent the post code and point of interest details of an
 * address.
 */
public abstract class Address {
    /**
     * Neither value is checked; null or empty is stored as given.
     */
    private String postCode;
    private String poi;

    /**
     * Get the post code text describing the object.
     */
    public String getPostCode() {
        return this.postCode;
    }

    /**
     * Set the post code text describing the object.
     */
    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    /**
     * Get the poi text describing the object.
     */
    public String getPoi() {
        return poi;
    }

    /**
     * Set the poi text describing the object.
     */
    public void setPoi(String poi) {
        this.poi = poi;
    }

    /**
     * Constructor
     */
    public Address(String postcode, String poi) {
        // The postcode argument goes into postCode unchanged.
        this.postCode = postcode;
        this.poi = poi;
    }

}
