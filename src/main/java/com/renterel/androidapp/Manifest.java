package com.renterel.androidapp;

public final class Manifest {
    /**
     * Permission names are prefixed with the app package com.renterel.androidapp.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renterel.androidapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.renterel.androidapp.permission.MAPS_RECEIVE";
    }
}
