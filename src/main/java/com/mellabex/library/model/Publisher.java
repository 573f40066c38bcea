package com.mellabex.library.model;

/**
 * A publisher (taxi brand) of the publishers answer. Sorting puts the nearest first.
 */
public class Publisher implements Comparable<Publisher> {

    private int id;
    private String name;
    // Distance from the user in km
    private double distance;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public int compareTo(Publisher another) {
        return Double.compare(distance, another.distance);
    }
}
