package com.zendavio.smasbaseuserapp.fragments

import com.google.android.gms.maps.model.LatLng
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import org.jetbrains.anko.AnkoAsyncContext

/**
 * A task that tracks an analytics event. It will fetch the location of the user
 * and add the distance to the vehicle to the event before tracking it. If the user did not grant
 * the location permissions or location is disabled the event is tracked without position.
 */
internal class AnalyticsWithPositionTask(val fragment: MapFragment,
                                        val analyticsEvent: AnalyticsEvent,
                                        val baseMap: Map<String, Any>,
                                        val vehiclePosition: LatLng) : (AnkoAsyncContext<MapFragment>) -> Unit {
  override fun invoke(context: AnkoAsyncContext<MapFragment>) {
    // Both the permission and enabled location are needed before asking for a position; if either
    // is missing, the event is still tracked, only without distance.
    if (fragment.checkPermissions() && fragment.isLocationEnabled())
      // Tracking happens in the callback rather than here.
      fragment.getMyLocation(DistanceToVehicleCallback(this))
    else
      fragment.trackAnalyticsEvent(analyticsEvent, baseMap)
  }
}
