package com.mellabex.library.model.place;

/**
 * A place of a booking (origin or destination) described by its address.
 */
public class Place<T extends Address> {

    private T address;

    public void setAddress(T address) {
        this.address = address;
    }
}
