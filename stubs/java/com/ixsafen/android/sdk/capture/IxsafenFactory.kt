// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.CaptureActivity
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.api.client.data.Applicant

class IxsafenFactory private constructor(context: Context) {

    val client: Ixsafen = IxsafenClient(context.applicationContext)

    companion object {
        fun create(context: Context) = IxsafenFactory(context)
    }
}

private class IxsafenClient(private val context: Context) : Ixsafen {

    override fun createIntent(config: IxsafenConfig): Intent =
            Intent(context, CaptureActivity::class.java).putExtra(CaptureActivity.EXTRA_CONFIG, config)

    override fun handleActivityResult(resultCode: Int, data: Intent?, listener: Ixsafen.IxsafenResultListener) {
        val gson = CaptureActivity.gson
        val applicant = data?.getStringExtra(CaptureActivity.EXTRA_APPLICANT)?.let { gson.fromJson(it, Applicant::class.java) }
        val captures = data?.getStringExtra(CaptureActivity.EXTRA_CAPTURES)?.let { gson.fromJson(it, Captures::class.java) }
        val exitCode = data?.getStringExtra(CaptureActivity.EXTRA_EXIT_CODE)?.let(ExitCode::valueOf)
        val error = data?.getStringExtra(CaptureActivity.EXTRA_ERROR)
        when {
            resultCode == Activity.RESULT_OK && applicant != null && captures != null ->
                listener.userCompleted(applicant, captures)
            resultCode == Activity.RESULT_CANCELED && applicant != null && exitCode != null ->
                listener.userExited(exitCode, applicant)
            // An error result, or a result without its data (the activity ended some other way)
            else -> listener.onError(IxsafenException(error ?: "The capture ended without a result"), applicant)
        }
    }
}
