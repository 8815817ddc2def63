// Stand-in for Google Maps (play-services-maps): Web Mercator maths shared by the camera and the
// projection (the served library needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

/**
 * World coordinates run from 0 to 1 (x west to east from -180 degrees, y north to south); at zoom
 * z the world is 256 dp * 2^z wide, i.e. 256 px tiles at density 1.
 */
final class WebMercator {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private WebMercator() {
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitudes beyond about +-85.05 degrees fall off the square world and are clamped. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0.0, Math.min(1.0, y));
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
