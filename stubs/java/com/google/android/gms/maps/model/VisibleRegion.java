// Stand-in for Google Maps (play-services-maps) VisibleRegion: the served library needs Google
// Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

/**
 * The part of the world the map view shows.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Takes only the bounds: the library's VisibleRegion also carries the corner points nearLeft,
     * nearRight, farLeft and farRight.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
