package com.zendavio.smasbaseuserapp.fragments

import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.isAccountingDataMissing
import com.zendavio.smasbaseuserapp.extensions.isAddressDataMissing
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckFailed
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckNotYetTriggered
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckPending
import com.zendavio.smasbaseuserapp.extensions.isEmailConfirmingMissing
import com.zendavio.smasbaseuserapp.extensions.isPersonalDataMissing
import com.zendavio.smasbaseuserapp.extensions.isRegistrationCodeMissing
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smascorelib.apiCalls.fetchCurrentRental as fetchCurrentRentalRequest
import com.zendavio.smascorelib.apiCalls.postCustomerEmail
import com.zendavio.smascorelib.apiCalls.postRetryPaymentCollection
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.PostCustomerEmailData
import com.zendavio.smascorelib.entities.rental.CurrentRental
import org.joda.time.DateTime

class MapFragment : AbstractTopSnackbarFragment(), OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener, GoogleMap.OnMarkerClickListener {
    private var currentRental: CurrentRental? = null
    private var endRentalBottomSheetBehavior: UndraggableBottomSheetBehavior<ConstraintLayout>? = null
    private var isFetchingRental: Boolean = false
    private var selectedMarker: Marker? = null

    /**
     * The checks run in order and only the first match is handled, so a customer missing several
     * things sees one message at a time. Reserve and quickstart are disabled before the branch,
     * even when no check matches.
     */
    private fun showCustomerInRegistration(customer: Customer) {
        setReserveEnable(false)
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).isEnabled = false
        when {
            customer.isPersonalDataMissing() -> onCustomerPersonalDataMissing()
            customer.isAddressDataMissing() -> onCustomerAddressDataMissing()
            customer.isRegistrationCodeMissing() -> onCustomerRegistrationCodeMissing()
            customer.isAccountingDataMissing() -> onCustomerAccountingDataMissing()
            customer.isDrivingLicenseCheckFailed() -> onCustomerLicenseCheckFailed()
            customer.isDrivingLicenseCheckNotYetTriggered() -> onCustomerLicenseCheckNotYetTriggered()
            // This is checked before a pending license check, so an unconfirmed email is shown
            // even while the license check is pending.
            customer.isEmailConfirmingMissing() -> onCustomerEmailConfirmMissing(customer)
            customer.isDrivingLicenseCheckPending() -> onCustomerLicenseCheckPending()
        }
    }

    private fun onCustomerLicenseCheckPending() {
        showTopSnackbar(R.string.incomplete_reason_license_check_pending_message, -1)
    }

    private fun onCustomerEmailConfirmMissing(customer: Customer) {
        // This key must match the one written after a successful resend in resendConfirmEmail, or
        // the timing has no stored send time to compare against.
        runMethodsForTimings(
            "last_sent_confirm_mail_timestamp",
            300,
            { showSimpleConfirmMessage(customer) },
            { resendConfirmEmail(customer) }
        )
    }

    private fun onCustomerLicenseCheckNotYetTriggered() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_license_check_not_yet_triggered_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun onCustomerLicenseCheckFailed() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_license_check_failed_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun onCustomerAccountingDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun onCustomerRegistrationCodeMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun onCustomerAddressDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun onCustomerPersonalDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            -1,
            getString(R.string.incomplete_reason_continue_action),
            { openQuickstartFragment() }
        )
    }

    private fun showSimpleRetryPaymentMessage(customer: Customer) {
        showTopSnackbar(R.string.customer_suspended_overdue_invoice_amount_message, -1)
    }

    private fun retryPayment(customer: Customer) {
        setSnackBarActionLoading(true)
        smasActivity()?.let {
            postRetryPaymentCollection(
                it,
                {
                    setSnackBarActionLoading(false)
                    val text = getString(R.string.map_retry_payment_executed_message)
                    Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                    showSimpleRetryPaymentMessage(customer)
                    // The send time is stored as Gson JSON of a Joda DateTime. Nothing is written
                    // when securePreferences() returns null.
                    securePreferences()?.edit()?.putString("last_sent_retry_payment_timestamp", gson()?.toJson(
                        DateTime.now()))?.apply()
                },
                { onError(it) }
            )
        }
    }

    private fun openUpdatePaymentMethod() {
        smasActivity()?.startUpdatePaymentActivity()
    }

    /**
     * Re-evaluates the customer so the map state reflects the new payment method.
     */
    fun onPaymentUpdated(customer: Customer) {
        onCustomerLoaded(customer)
    }

    private fun showSimpleConfirmMessage(customer: Customer) {
        showTopSnackbar(getString(R.string.incomplete_reason_mail_confirmation_missing_message, customer.email), -1)
    }

    private fun resendConfirmEmail(customer: Customer) {
        setSnackBarActionLoading(true)
        smasActivity()?.let {
            postCustomerEmail(
                it,
                PostCustomerEmailData(PostCustomerEmailData.PostCustomerEmailType.EMAIL_CONFIRMATION),
                {
                    setSnackBarActionLoading(false)
                    val text = getString(R.string.map_resend_mail_was_sent_message)
                    Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                    showSimpleConfirmMessage(customer)
                    // Stored only after the server accepts the request, so a failed send leaves
                    // the previous timestamp in place.
                    securePreferences()?.edit()?.putString("last_sent_confirm_mail_timestamp", gson()?.toJson(
                        DateTime.now()))?.apply()
                },
                { onError(it) }
            )
        }
    }

    private fun fetchCurrentRental(initial: Boolean = false) {
        // The flag is cleared in both callbacks before the result is handed on, so handlers see it
        // as not fetching.
        isFetchingRental = true
        smasActivity()?.let {
            fetchCurrentRentalRequest(
                    it,
                    {
                        isFetchingRental = false
                        onCurrentRentalLoaded(it, initial)
                    },
                    {
                        isFetchingRental = false
                        // On failure the map data is still loaded, with the same initial flag as a
                        // successful fetch.
                        loadMapDataIfNecessary(initial)
                    }
            )
        }
    }

    /**
     * Returns true when back was consumed here and false to let the caller handle it. The
     * end-rental sheet takes precedence over a selected marker.
     */
    fun onBackPressed(): Boolean {
        when {
            endRentalBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED -> {
                // While the end-rental request is loading, back is swallowed and the sheet stays
                // open.
                if (view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button).loading) {
                    return true
                }
                hideEndRentalBottomSheet()
                return true
            }
            selectedMarker != null -> {
                deselectMarker()
                return true
            }
            else -> return false
        }
    }

    fun onLoginChanged() {
        // The rental is cleared before reloading so nothing from the previous login survives into
        // the new data.
        currentRental = null
        hideEndRentalBottomSheet()
        stopAllRunners()
        hideTopSnackbar()
        deselectMarker()
        // This runs last, after runners, snackbar and marker selection from the old session are
        // cleared.
        loadAllData()
    }

    private fun hideEndRentalBottomSheet() {
        endRentalBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun startTutorial() {
        currentRental?.let {
            // An empty tutorial list starts nothing, and nothing happens without a current rental.
            if (it.tutorial.isNotEmpty()) {
                smasActivity()?.startTutorial(ArrayList(it.tutorial))
            }
        }
    }

    companion object
}
