// Stand-in for Google Maps (play-services-maps) BitmapDescriptor: the served library needs Google
// Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap or a drawable resource. Nothing is drawn, so it is only kept.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
