// Stand-in for Google Maps (play-services-maps) CameraPosition: the served library needs Google
// Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (the centre of the padded map area) and at which zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
