// Stand-in for Google Maps (play-services-maps) CameraUpdate: the served library needs Google Play
// services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, worked out against the map it is applied to (see CameraUpdateFactory).
 */
public final class CameraUpdate {

    interface Resolver {
        CameraPosition resolve(GoogleMap map);
    }

    final Resolver resolver;

    CameraUpdate(Resolver resolver) {
        this.resolver = resolver;
    }
}
