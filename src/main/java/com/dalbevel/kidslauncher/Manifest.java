package com.dalbevel.kidslauncher;

public final class Manifest {
    /**
     * Permission names, each prefixed with this app's package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalbevel.kidslauncher.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalbevel.kidslauncher.permission.MAPS_RECEIVE";
    }
}
