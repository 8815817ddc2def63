/*
 * Finds the vehicle nearest a location and hands it to a map-zooming consumer.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.location.Location
import io.reactivex.Observable

/**
 * Helper class to zoom to nearest marker.
 */
internal class NearestMarkerLocationFunction(val fragment: MapFragment) : Function1<Location, Unit> {
    override fun invoke(location: Location) {
        // Emits a list holding the single nearest vehicle, or an empty list when there are no
        // vehicles.
        Observable.fromIterable(fragment.vehicles)
                .sorted(NearestVehicleComparator(location))
                .take(1)
                .toList()
                .subscribe(NearestVehicleConsumer(this, location))
    }
}
