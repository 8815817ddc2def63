/*
 * Converts a basic position into a map LatLng for the bounds and city conversions.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.android.gms.maps.model.LatLng
import com.zendavio.smascorelib.entities.general.BasicPosition

fun BasicPosition.latLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}
