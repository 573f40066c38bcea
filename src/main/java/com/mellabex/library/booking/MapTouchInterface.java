package com.mellabex.library.booking;

public interface MapTouchInterface {
    /*
     * Allows UI to take action when the map is touched. This is particularly
     * useful when the screen is non-interactive.
     */
    public void onMapTouchDown();
    /**
     * Sent on ACTION_UP and paired with onMapTouchDown.
     */
    public void onMapTouchUp();

}
