// Stand-in for Google Maps (play-services-maps) PolygonOptions: the served library needs Google
// Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Outline, holes and colours of a polygon. Defaults: no fill, black stroke 10 px wide.
 */
public final class PolygonOptions {

    /**
     * The library's PolygonOptions also returns these values through getPoints, getHoles and the
     * colour and width getters; this stub has no getters.
     */
    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private int fillColor = 0x00000000;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10f;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
