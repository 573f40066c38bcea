// Stand-in for com.mapzen.android.routing.MapzenRouter (Mapzen Android SDK, Valhalla routing service), which can't
// run here. fetch() routes in straight lines through the given points in order: distance along great circles,
// time at a fixed driving speed; the callback runs on the main thread.
package com.mapzen.android.routing;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mapzen.valhalla.Instruction;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;

import java.util.ArrayList;
import java.util.List;

public class MapzenRouter {
    private static final double EARTH_RADIUS_METRES = 6371008.8;
    private static final double DRIVING_METRES_PER_SECOND = 40 / 3.6;
    private final List<double[]> locations = new ArrayList<>();
    private RouteCallback callback;

    public MapzenRouter(Context context) {
    }

    public MapzenRouter setCallback(RouteCallback callback) {
        this.callback = callback;
        return this;
    }

    public MapzenRouter setDriving() {
        return this;
    }

    /** Adds a {latitude, longitude} point: the first is the origin, the last the destination. */
    public MapzenRouter setLocation(double[] point) {
        locations.add(point.clone());
        return this;
    }

    public void fetch() {
        final List<double[]> points = new ArrayList<>(locations);
        final RouteCallback target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (points.size() < 2) {
                target.failure(400);
                return;
            }
            List<Instruction> instructions = new ArrayList<>();
            double metres = 0;
            for (int i = 0; i < points.size(); i++) {
                Location location = new Location("valhalla");
                location.setLatitude(points.get(i)[0]);
                location.setLongitude(points.get(i)[1]);
                instructions.add(new Instruction(location));
                if (i > 0) {
                    metres += greatCircleMetres(points.get(i - 1), points.get(i));
                }
            }
            target.success(new Route(instructions, (int) Math.round(metres), (int) Math.round(metres / DRIVING_METRES_PER_SECOND)));
        });
    }

    private static double greatCircleMetres(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
