// Stand-in for com.mapzen.android.graphics.MapzenMap (Mapzen Android SDK), which can't run here.
package com.mapzen.android.graphics;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.mapzen.tangram.MapController;
import com.mapzen.tangram.TouchInput;

/** The map of a MapFragment: its controller, and its pan handling of drags on the fragment's view. */
public class MapzenMap {
    private final MapController controller;
    private TouchInput.PanResponder panResponder;
    private float lastX, lastY;

    MapzenMap(MapController controller) {
        this.controller = controller;
    }

    public MapController getMapController() {
        return controller;
    }

    public void setPanResponder(TouchInput.PanResponder responder) {
        panResponder = responder;
    }

    /** Each drag step goes to the pan responder; unless it takes the step, the map pans by it. */
    boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float x = event.getX(), y = event.getY();
            if (panResponder == null || !panResponder.onPan(lastX, lastY, x, y)) {
                controller.setPosition(controller.screenPositionToLngLat(
                        new PointF(view.getWidth() / 2f - (x - lastX), view.getHeight() / 2f - (y - lastY))));
            }
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
