/*
 * Wraps Location.distanceBetween, which writes into an array, so callers get the distance in
 * metres as a return value.
 */
package com.zenvavo.common.location;

import android.location.Location;

public class LocationUtils {

    public static float distanceBetween(double startLatitude, double startLongitude,
            double endLatitude, double endLongitude) {
        // One element is enough: the platform fills bearing values only when the array is longer.
        float result[] = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, result);
        return result[0];
    }

}
