// Stand-in for com.mapzen.valhalla.RouteCallback (Mapzen on-the-road Valhalla client), which can't run here.
package com.mapzen.valhalla;

public interface RouteCallback {
    void success(Route route);

    void failure(int statusCode);
}
