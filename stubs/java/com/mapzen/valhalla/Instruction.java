// Stand-in for com.mapzen.valhalla.Instruction (Mapzen on-the-road Valhalla client), which can't run here.
package com.mapzen.valhalla;

import android.location.Location;

/** One manoeuvre of a route: where it happens. */
public class Instruction {
    private final Location location;

    public Instruction(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
