/*
 * Looks up a vehicle by a typed or scanned code and, on success, returns it to the calling
 * activity as JSON with RESULT_OK. Subclasses supply the code and override setLoading, which is
 * switched on before the request and off on both the success and error paths, before the caller's
 * callbacks run. Errors reach the caller's onError first, then get a toast or the shared API error
 * handling.
 */
package com.zendavio.smasbaseuserapp.activities.scancode

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.activities.AbstractSMASActivity
import com.zendavio.smascorelib.apiCalls.fetchAvailableVehicleByScanCode
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle

import retrofit2.HttpException

abstract class AbstractCodeActivity : AbstractSMASActivity() {

    companion object {
        /**
         * Key under which the found vehicle is stored in the result intent, as a JSON string.
         */
        const val EXTRA_AVAILABLE_VEHICLE: String = "availableVehicle"
    }

    /**
     * A null or blank code, such as "   ", returns at once, so neither callback runs and loading
     * is never switched on.
     */
    fun checkCodeAndSetResult(code: String?, onSuccess: (AvailableVehicle) -> Unit, onError: (Throwable) -> Unit) {
        code?.let {
            if (!it.isBlank()) {
                setLoading(true)
                fetchAvailableVehicleByScanCode(
                        it,
                        {
                            val intent = Intent()
                            intent.putExtra(EXTRA_AVAILABLE_VEHICLE, gson().toJson(it))
                            // The result is set before onSuccess, so a subclass that finishes
                            // inside onSuccess still returns the vehicle.
                            setResult(Activity.RESULT_OK, intent)
                            setLoading(false)
                            onSuccess(it)
                        },
                        { onErrorReturned(it, onError) })
            }
        }
    }

    private fun onErrorReturned(throwable: Throwable, onError: (Throwable) -> Unit) {
        setLoading(false)
        onError(throwable)

        if (throwable is SMASError && throwable.origin is HttpException) {
            val error = throwable.origin as HttpException
            return when (error.code()) {
                404 -> {
                    val msg = getString(R.string.scan_code_error_vehicle_not_available_message)
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                400 -> {
                    val msg = getString(R.string.scan_code_error_code_not_valid_message)
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    onAPIError(throwable)
                }
            }
        }
        onAPIError(throwable)
    }
}
