/*
 * Stable row ids returned by MenuListAdapter.getItemId and switched on in MenuListView; they are
 * not list positions, because rows vary.
 */
package com.mellabex.library.menu;

public class MenuRows {
    public static final int PROFILE = 0;
    public static final int NEW_VENUE_BOOKING = 1;
    public static final int NEW_BOOKING = 2;
    public static final int BOOKINGS_LIST = 3;
    public static final int CAB_CREDIT = 4;
    public static final int FIND_COMPANY = 5;
    public static final int FAVOURITES = 6;
    public static final int CALL_COMPANY = 7;
    public static final int ABOUT = 8;
}
