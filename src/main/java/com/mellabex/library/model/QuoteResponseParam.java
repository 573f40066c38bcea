package com.mellabex.library.model;

import java.io.Serializable;

/**
 * One key/value pair of a quote's "serverResponseParams", e.g. the "url" of a Q301 redirect.
 * Serializable because Quote parcels the list with writeList.
 */
public class QuoteResponseParam implements Serializable {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
