/*
 * Receives the nearest-vehicle list, logs the distance to that vehicle as an analytics event, then
 * zooms the map to fit the user and every vehicle in the list.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.extensions.distanceTo
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import io.reactivex.functions.Consumer

/**
 * Consumer class to zoom to nearest marker.
 */
internal class NearestVehicleConsumer(private val outer: NearestMarkerLocationFunction,
                                      private val location: Location) : Consumer<List<AvailableVehicle>> {

    override fun accept(vehicles: List<AvailableVehicle>) {
        // The analytics event is skipped when the list is empty, since vehicles[0] would fail.
        if (vehicles.isNotEmpty()) {
            outer.fragment.trackAnalyticsEvent(AnalyticsEvent.FirstTimeCustomerPosition,
                    mapOf(Pair(
                            EventProperty.CustomerDistanceToNearestVehicle.key,
                            location.distanceTo(vehicles[0]))))
        }
        // The user's own position always goes in first, so with no vehicles the zoom covers only
        // that one point.
        val points = ArrayList<LatLng>()
        points.add(LatLng(location.latitude, location.longitude))
        vehicles.forEach { points.add(LatLng(it.latitude, it.longitude)) }
        // zoom to the own location and the nearest vehicle
        outer.fragment.zoomToMarkers(points)
    }
}
