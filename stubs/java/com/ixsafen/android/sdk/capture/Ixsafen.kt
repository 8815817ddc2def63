// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture

import android.content.Intent
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.api.client.data.Applicant

/** The SDK's client: starts the capture flow and reads its result. */
interface Ixsafen {

    /** The intent of the capture activity; start it for a result. */
    fun createIntent(config: IxsafenConfig): Intent

    /** Turns the capture activity's result into exactly one call on [listener]. */
    fun handleActivityResult(resultCode: Int, data: Intent?, listener: IxsafenResultListener)

    interface IxsafenResultListener {
        fun userCompleted(applicant: Applicant, captures: Captures)

        fun userExited(exitCode: ExitCode, applicant: Applicant)

        /** [applicant] is null when the flow failed before it knew the applicant. */
        fun onError(exception: IxsafenException, applicant: Applicant?)
    }
}
