/*
 * Draws a computed route on the booking map once routing succeeds. On success it hides the centre
 * marker, detaches the pan responder, frames both endpoints, draws a polyline through the route's
 * instruction points, and then shows distance and time as an instruction message. All of this
 * state lives in the NewBookingV2 activity passed in, so that activity's map and views must
 * already exist when the callback fires.
 */
package com.mellabex.library.booking;

import android.view.View;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;
import com.mapzen.tangram.LngLat;
import com.mapzen.tangram.Marker;
import com.mapzen.tangram.geometry.Polyline;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mellabex.library.R;

import java.util.List;

class DrawRouteCallback implements RouteCallback {

    final NewBookingV2 activity;

    /**
     * Endpoints kept from the request so that the map can be framed around them on success.
     */
    final LatLng fromPoint;
    final LatLng   toPoint;

    DrawRouteCallback(
        final NewBookingV2 activity,
        final LatLng   fromPoint,
        final LatLng     toPoint
    ) {
        this.activity  = activity;
        this.fromPoint = fromPoint;
        this.toPoint   = toPoint;
    }

    @Override
    public void success(Route route) {
        // hide marker
        activity.mMarkerIV.setVisibility(View.INVISIBLE);

        // next, un-set pan responder
        activity.mapzenMap.setPanResponder(null);

        // center route
        activity.centerRoute(fromPoint, toPoint);

        // Tangram inline style, with a high draw order so that the line sits above most map
        // layers.
        String lineStyle = "{ style: 'lines', color: '#06a6d4', width: 5px, order: 2000 }";
        Marker lineMarker = activity.mMapController.addMarker();
        lineMarker.setStylingFromString(lineStyle);
        // Only instruction locations are used, so the line joins manoeuvre points with straight
        // segments. LatLng is converted to LngLat with the longitude first.
        List<LngLat> points = Stream.of(route.getRouteInstructions())
            .map(i -> new LngLat(i.getLocation().getLongitude(), i.getLocation().getLatitude()))
            .collect(Collectors.toList());

        lineMarker.setPolyline(new Polyline(points, null));

        // The raw numbers are turned into strings without units or rounding and appended straight
        // after the localized labels.
        String totalDistance = String.valueOf(route.getTotalDistance());
        String totalDuration = String.valueOf(route.getTotalTime());

        if(totalDistance != null && totalDuration != null) {
            String message = activity.getString(R.string.b_nb_distance_colon) + totalDistance + activity.getString(R.string.b_nb_esttime_colon) + totalDuration;
            activity.showInstruction(message);
        }
    }

    @Override
    public void failure(int i) {
    }
}
