package com.mellabex.library.model;

import java.util.ArrayList;

/**
 * The publishers answer, read by Gson: {"publishers":[{id, name, distance}]}.
 */
public class Publishers {

    private ArrayList<Publisher> publishers = new ArrayList<>();

    public ArrayList<Publisher> getPublishers() {
        return publishers;
    }
}
