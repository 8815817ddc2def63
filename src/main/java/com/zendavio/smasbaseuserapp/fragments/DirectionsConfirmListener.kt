package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface
import com.zendavio.androidtools.enums.DirectionsMode

/**
 * Calls the intent to start a routing application starting at the user and routing to the pickup
 * location of the vehicle.
 */
internal class DirectionsConfirmListener(private val setup: VehicleMarkerAlertSetup) : (DialogInterface) -> Unit {

  override fun invoke(dialog: DialogInterface) {
    // If smasActivity() returns null, no directions are started.
    setup.fragment.smasActivity()?.let {
      // Routing targets the vehicle's pickup position in walking mode.
      it.startDirectionsViaIntent(setup.rental.vehicle.pickUpPosition.latitude,
        setup.rental.vehicle.pickUpPosition.longitude, DirectionsMode.walking)
    }
  }

}
