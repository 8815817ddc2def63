/*
 * Turns an available vehicle's coordinates into a map LatLng and measures spherical distance in
 * meters from a device location to a point or a vehicle.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle

fun AvailableVehicle.latLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}

/**
 * The same distance comes back if the two points are swapped, so argument order does not matter.
 */
fun Location.distanceTo(latLng: LatLng): Double {
    return SphericalUtil.computeDistanceBetween(
        latLng,
        LatLng(this.latitude, this.longitude)
    )
}

fun Location.distanceTo(availableVehicle: AvailableVehicle): Double {
    return this.distanceTo(availableVehicle.latLng())
}
