package com.zendavio.smasbaseuserapp.fragments

import android.content.IntentSender
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnFailureListener
import com.zendavio.smasbaseuserapp.activities.MapActivity

class LocationSettingsFailureListener(private val smasActivity: MapActivity) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // Other failure types are dropped without any prompt.
        if (exception is ResolvableApiException) {
            // The result reaches the activity's onActivityResult with REQUEST_CODE_LOCATION_SETTINGS.
            try {
                // let the user resolve the location settings issue
                exception.startResolutionForResult(smasActivity, REQUEST_CODE_LOCATION_SETTINGS)
            } catch (e: IntentSender.SendIntentException) {
                // ignored
            }
        }
    }
}
