// Stand-in for Google Maps (play-services-maps) Marker: the served library needs Google Play
// services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a GoogleMap. Its look lives in its own copy of the options, which the map reads
 * for hit-testing taps.
 */
public final class Marker {

    private final MarkerOptions state;
    private final Collection<Marker> owner;
    private Object tag;

    /** Made by GoogleMap.addMarker; owner is the map's set of markers. */
    public Marker(MarkerOptions state, Collection<Marker> owner) {
        this.state = state;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return state.getPosition();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        state.icon(icon);
    }

    public float getZIndex() {
        return state.getZIndex();
    }

    public void setZIndex(float zIndex) {
        state.zIndex(zIndex);
    }

    public void setAnchor(float u, float v) {
        state.anchor(u, v);
    }

    public void remove() {
        owner.remove(this);
    }
}
