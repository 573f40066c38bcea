package com.mellabex.library.model.place;

/**
 * Class to represent the post code and point of interest details of an
 * address.
 */
public class MellaBexAddress extends Address {

    /* Constructor*/
    public MellaBexAddress(String postcode, String poi) {
        // Adds no state or behaviour; all storage lives in Address.
        super(postcode,poi);
    }
}
