/*
 * Formats nullable bounds as "swLat,swLng|neLat,neLng" and tests two bounds for overlap through
 * edge accessors that treat latitude as left/right and longitude as bottom/top.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.android.gms.maps.model.LatLngBounds

fun LatLngBounds?.toBoundsString(): String? {
    return if (this == null) {
        null
    } else {
        "${southwest.latitude},${southwest.longitude}|${northeast.latitude},${northeast.longitude}"
    }
}

fun LatLngBounds.intersects(
    latLngBounds: LatLngBounds
): Boolean {
    // The comparisons are strict, so bounds that only share an edge do not count as intersecting.
    return (
            left < latLngBounds.right &&
                    right > latLngBounds.left &&
                    top > latLngBounds.bottom &&
                    bottom < latLngBounds.top
            )
}

val LatLngBounds.left: Double
    get() = southwest.latitude

val LatLngBounds.right: Double
    get() = northeast.latitude

val LatLngBounds.top: Double
    get() = northeast.longitude

val LatLngBounds.bottom: Double
    get() = southwest.longitude
