// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture

import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import java.io.Serializable

/** What one capture flow runs: the SDK token, the applicant and the steps in order. */
class IxsafenConfig private constructor(
        val token: String,
        val applicantId: String,
        val flowSteps: Array<FlowStep>
) : Serializable {

    class Builder internal constructor() {
        private var token: String? = null
        private var applicantId: String? = null
        private var flowSteps: Array<FlowStep> = emptyArray()

        fun withToken(token: String) = apply { this.token = token }

        fun withApplicant(applicantId: String) = apply { this.applicantId = applicantId }

        fun withCustomFlow(flowSteps: Array<FlowStep>) = apply { this.flowSteps = flowSteps }

        /** Throws IllegalStateException when the token or the applicant was never set. */
        fun build() = IxsafenConfig(
                checkNotNull(token) { "No SDK token set" },
                checkNotNull(applicantId) { "No applicant set" },
                flowSteps)
    }

    companion object {
        fun builder() = Builder()
    }
}
