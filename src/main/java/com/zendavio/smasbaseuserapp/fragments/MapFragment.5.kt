package com.zendavio.smasbaseuserapp.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.apiCalls.finishCurrentRental
import com.zendavio.smascorelib.apiCalls.patchCurrentRental
import com.zendavio.smascorelib.entities.errors.ChangeRentalStatusProblem
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.rental.FinishRentalData
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus
import com.zendavio.smascorelib.entities.rental.PatchRentalData
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

public class MapFragment : AbstractTopSnackbarFragment(),
    OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener,
    GoogleMap.OnMarkerClickListener {

    // Views
    private var endRentalBottomSheetBehavior: UndraggableBottomSheetBehavior<ConstraintLayout>? = null
    private var currentRental: CurrentRental? = null
    private val endRentalConditionsViewList = ArrayList<View>()

    private fun onPauseRentalClicked() {
        if (currentRental == null) {
            return
        }

        loadingPauseRental(true)
        smasActivity()?.let {

            patchCurrentRental(
                    smasService = it,
                    patchRentalData = PatchRentalData(CurrentRentalStatus.PARKING),
                    onSuccessfulResponse = { rental ->
                        onCurrentRentalLoaded(rental)
                        loadingPauseRental(false)

                        trackAnalyticsEvent(AnalyticsEvent.RentalParked)
                    },
                    onFailure = {
                        val timeoutError = transformTimeoutError(it)
                        if (timeoutError != null) {
                            onError(timeoutError)
                        } else {
                            // Only SMASError carries the problem lists; any other failure goes to
                            // the generic handler.
                            if (it is SMASError) {
                                showChangeRentalStatusError(it)
                            } else {
                                onError(it)
                            }
                        }
                        loadingPauseRental(false)
                    }
            )
        }
    }

    private fun showChangeRentalStatusError(error: SMASError) {

        // Finishing problems take precedence over parking problems, so only one dialog is shown
        // even if the error carries both lists. A null or empty list falls through to the next
        // branch.
        when {
            error.finishingProblemsRaw?.isNotEmpty() == true -> {
                val changeRentalStatusProblems = getChangeRentalStatusProblems(error.finishingProblemsRaw!!)
                smasActivity()?.let {
                    it.alert(
                            changeRentalStatusProblems,
                            getString(R.string.change_rental_status_problem_dialog_title_end_rental)
                    ) {
                        okButton { dialog -> dialog.dismiss() }
                    }?.show()
                }
            }
            error.parkingProblemsRaw?.isNotEmpty() == true -> {
                val changeRentalStatusProblems = getChangeRentalStatusProblems(error.parkingProblemsRaw!!)
                smasActivity()?.let {
                    it.alert(
                            changeRentalStatusProblems,
                            getString(R.string.change_rental_status_problem_dialog_title_parking)
                    ) {
                        okButton { dialog -> dialog.dismiss() }
                    }?.show()
                }
            }
            else -> {
                smasActivity()?.let {
                    // With no problem lists, the error message is shown as a toast. A null message
                    // appears as the text "null".
                    Toast.makeText(it, error.message.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Joins the translated problems with one per line, e.g. ["seat_open", "ignition_on"] gives two
     * lines. Callers pass only non-empty lists.
     */
    private fun getChangeRentalStatusProblems(changeRentalStatusProblems: List<String>): String {
        val stringBuilder = changeRentalStatusProblems.joinToString("\n") { getStringForChangeRentalProblem(it) }
        return stringBuilder
    }

    private fun getStringForChangeRentalProblem(changeRentalProblem: String): String {
        var problemString = changeRentalProblem
        when (changeRentalProblem) {
            // Problem codes arrive as lowercase enum names, so "ignition_on" matches IGNITION_ON.
            // Any code not listed here is shown as the raw string rather than dropped.
            ChangeRentalStatusProblem.IGNITION_ON.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_ignition_on_message)
            ChangeRentalStatusProblem.TOP_CASE_OPEN.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_top_case_open_message)
            ChangeRentalStatusProblem.TOP_CASE_UNLOCKED.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_top_case_unlocked_message)
            ChangeRentalStatusProblem.SEAT_OPEN.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_seat_open_message)
            ChangeRentalStatusProblem.SEAT_UNLOCKED.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_seat_unlocked_message)
            ChangeRentalStatusProblem.OUTSIDE_BUSINESS_AREA.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_outside_business_area_message)
            ChangeRentalStatusProblem.DEVICE_CONNECTION_FAILED.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_device_connection_failed_message)
            ChangeRentalStatusProblem.VEHICLE_POSITION_IMPRECISE.name.toLowerCase() -> problemString = getString(R.string.change_rental_status_problem_position_imprecise_message)
        }
        return problemString
    }


    /**
     * While the pause request runs, the end-rental button on the same sheet is disabled so both
     * status changes cannot be sent at once.
     */
    private fun loadingPauseRental(loading: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause).setLoading(loading)

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_end_rental).isEnabled = !loading
    }

    private fun loadingContinueRental(loading: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_continue).setLoading(loading)

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_end_rental).isEnabled = !loading
    }

    /**
     * Mirrors loadingPauseRental: the end-rental request locks out the pause button.
     */
    private fun loadingRidingEndRental(loading: Boolean) {

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause).isEnabled = !loading
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_end_rental).setLoading(loading)
    }

    /**
     * Every view in endRentalConditionsViewList must contain an end_rental_switch, or this throws.
     */
    private fun enableEndRentalChecklist(enable: Boolean) {

        endRentalConditionsViewList.forEach {
            it.findViewById<Switch>(R.id.end_rental_switch).isEnabled = enable
        }
    }

    private fun updateButtons() {
        // Exactly one of the two button rows is visible, depending on login.
        if (hasLogin()) {
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_logged_in).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_anonymous).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_logged_in).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_anonymous).visibility = View.VISIBLE
        }
    }

    /**
     * Returns null when no activity is attached. Any attached activity other than MapActivity
     * makes the cast throw.
     */
    override fun smasActivity(): MapActivity? {
        val activity: AbstractSMASClientActivity? = super.smasActivity()
        return activity as MapActivity?
    }

    private fun onLoginClicked() {
        smasActivity()?.openLoginActivity()
    }

    private fun onStartEndRentalClicked() {
        // With no current rental, the click does nothing.
        val rental = currentRental ?: return

        if (rental.endRentalChecklist.isEmpty()) {
            // no checklist to confirm, so finish the rental right away
            loadingRidingEndRental(true)

            smasActivity()?.let {
                finishCurrentRental(it, FinishRentalData(FinishedRentalStatus.SUCCESSFUL),
                        {
                            // The loading state is cleared before the finished rental is handed
                            // on, on success as on failure.
                            loadingRidingEndRental(false)
                            onRentalFinished(it)
                            sendRentalEndedSuccessfullyEventFor(it)
                            fetchAndUpdateAnalyticsCustomerData()
                        },
                        {
                            val timeoutError = transformTimeoutError(it)
                            if (timeoutError != null) {
                                onError(timeoutError)
                            } else {
                                if (it is SMASError) {
                                    showChangeRentalStatusError(it)
                                } else {
                                    onError(it)
                                }
                            }
                            loadingRidingEndRental(false)
                        })
            }
        } else {
            // The conditions are rebuilt from the current rental and reset on every opening, so
            // earlier answers never carry over.
            initEndRentalConditions()
            trackAnalyticsEvent(AnalyticsEvent.RentalEndChecklist)

            resetChecklist()
            showEndRentalBottomSheet()
        }
    }

    private fun showEndRentalBottomSheet() {
        // INVISIBLE rather than GONE keeps the error row's space reserved, so the sheet layout
        // does not jump when an error appears.
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout).visibility = View.INVISIBLE
        // The location buttons are hidden while the expanded end-rental sheet covers the map.
        requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).hide()
        setFindMeButtonVisible(false)
        endRentalBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

}
