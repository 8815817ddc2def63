package com.zendavio.smasbaseuserapp.fragments

import android.location.Location
import com.zendavio.smasbaseuserapp.extensions.distanceTo
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import java.util.Comparator

/**
 * Comparator class to determine nearest vehicle.
 */
internal class NearestVehicleComparator(private val location: Location) : Comparator<AvailableVehicle> {
    override fun compare(v1: AvailableVehicle, v2: AvailableVehicle): Int {
        // The difference is cut to Int, so distances 10.4 and 10.9 compare as equal.
        return (location.distanceTo(v1) - location.distanceTo(v2)).toInt()
    }
}
