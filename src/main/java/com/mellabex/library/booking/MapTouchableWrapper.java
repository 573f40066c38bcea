package com.mellabex.library.booking;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Allows for the achievement of transparent userinteraction
 */
public class MapTouchableWrapper extends FrameLayout {
    /**
     * The context must be a NewBookingV2, or the constructor throws ClassCastException.
     */
    private MapTouchInterface mapTouchInterface;

    public MapTouchableWrapper(Context context) {
        super(context);
        mapTouchInterface = (NewBookingV2) context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and up are reported, so a cancelled gesture never sends onMapTouchUp.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mapTouchInterface.onMapTouchDown();
                break;

            case MotionEvent.ACTION_UP:
                mapTouchInterface.onMapTouchUp();
                break;
        }
        // The event is always passed on, so the map still pans and zooms as usual.
        return super.dispatchTouchEvent(event);
    }
}
