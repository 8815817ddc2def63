package com.zendavio.smasbaseuserapp.fragments

import android.location.Location
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.extensions.distanceTo

/**
 * Callback tracking an analytics event of a map fragment with the distance attribute added. The distance
 * will be calculated using the argument location as user position.
 *
 * If [EventProperty.CustomerDistanceToVehicle] is already present on the event it will be overwritten.
 */
internal class DistanceToVehicleCallback(private val task: AnalyticsWithPositionTask) : (Location) -> Unit {
  override fun invoke(location: Location) {
    // Map plus a pair builds a new map: an existing distance key is replaced, and baseMap itself
    // stays unchanged.
    task.fragment.trackAnalyticsEvent(task.analyticsEvent, task.baseMap + (EventProperty.CustomerDistanceToVehicle.key
    to location.distanceTo(task.vehiclePosition)))
  }
}
