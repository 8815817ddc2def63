// Stand-in for Google Maps (play-services-maps) Polygon: the served library needs Google Play
// services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

/**
 * A polygon on a GoogleMap (made by GoogleMap.addPolygon). Not clickable, so taps on it reach
 * the map-click listener.
 */
public final class Polygon {

    private final PolygonOptions options;

    /**
     * Only keeps the options: the library's Polygon can also be removed and restyled after it is
     * drawn.
     */
    public Polygon(PolygonOptions options) {
        this.options = options;
    }
}
