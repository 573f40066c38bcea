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
        // Down and up are reported; a cancelled gesture is reported as up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mapTouchInterface.onMapTouchDown();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mapTouchInterface.onMapTouchUp();
                break;
        }
        // The event is always passed on, so the map still pans and zooms as usual.
        return super.dispatchTouchEvent(event);
    }
}
