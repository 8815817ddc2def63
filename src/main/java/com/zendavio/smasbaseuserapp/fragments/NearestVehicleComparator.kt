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
        // Compares the distances themselves, so 10.4 comes before 10.9.
        return location.distanceTo(v1).compareTo(location.distanceTo(v2))
    }
}
