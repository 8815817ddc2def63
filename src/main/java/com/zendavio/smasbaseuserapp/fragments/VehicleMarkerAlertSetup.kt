package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface
import com.zendavio.smascorelib.entities.rental.CurrentRental
import org.jetbrains.anko.AlertBuilder

/**
 * Sets up an alert dialog consisting of a yes and no button. Yes starts a routing application while
 * no closes the dialog.
 */
internal class VehicleMarkerAlertSetup(val fragment: MapFragment, val rental: CurrentRental) :
    (AlertBuilder<out DialogInterface>) -> Unit {
  override fun invoke(alert: AlertBuilder<out DialogInterface>) {
    // The listener keeps this setup to read the fragment and rental when yes is pressed.
    alert.positiveButton(android.R.string.yes, DirectionsConfirmListener(this))
    // No uses the shared listener that does nothing.
    alert.negativeButton(android.R.string.no, DialogCancelListener)
  }
}
