// Stand-in for com.mapzen.valhalla.Route (Mapzen on-the-road Valhalla client), which can't run here.
package com.mapzen.valhalla;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private final ArrayList<Instruction> instructions;
    private final int totalDistance;
    private final int totalTime;

    /** totalDistance in metres, totalTime in seconds. */
    public Route(List<Instruction> instructions, int totalDistance, int totalTime) {
        this.instructions = new ArrayList<>(instructions);
        this.totalDistance = totalDistance;
        this.totalTime = totalTime;
    }

    public ArrayList<Instruction> getRouteInstructions() {
        return instructions;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public int getTotalTime() {
        return totalTime;
    }
}
