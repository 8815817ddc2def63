// Stand-in for android-maps-utils SphericalUtil: the served library is built on Google Maps
// classes, which are stand-ins here (Robolectric lacks Google Play services); written from this
// app's callers.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /** Great-circle distance in metres (haversine). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinHalfLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double h = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLng * sinHalfLng;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
