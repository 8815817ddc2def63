/*
 * Gives a city its map bounds from its bounding box and its map point from its marker position.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.zendavio.smascorelib.entities.city.City

fun City.latLngBounds(): LatLngBounds {
    return this.boundingBox.latLngBounds()
}

fun City.latLng(): LatLng {
    return this.markerPosition.latLng()
}
