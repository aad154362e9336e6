/*
 * Holds the custom MAPS_RECEIVE permission name as a string constant.
 */
package com.dorlenex.tracker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.dorlenex.tracker.permission.MAPS_RECEIVE";
    }
}
