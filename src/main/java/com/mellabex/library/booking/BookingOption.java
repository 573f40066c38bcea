package com.mellabex.library.booking;

import java.io.Serializable;

/**
 * One in-ride preference of a booking, e.g. "preferred_radio_station" or "requested_temperature",
 * read by Gson from the booking's "options.bookingOption" list. Serializable because BookingData
 * parcels the list with writeList.
 */
public class BookingOption implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
