/*
 * Builds map bounds from the box's south-west and north-east corners; LatLngBounds rejects a
 * south-west latitude above the north-east one.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.android.gms.maps.model.LatLngBounds
import com.zendavio.smascorelib.entities.city.BoundingBox

fun BoundingBox.latLngBounds(): LatLngBounds {
    return LatLngBounds(this.southWest.latLng(), this.northEast.latLng())
}
