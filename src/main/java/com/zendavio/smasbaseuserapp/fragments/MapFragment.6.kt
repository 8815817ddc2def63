package com.zendavio.smasbaseuserapp.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.createCustomerCreditAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.latLng
import com.zendavio.smasbaseuserapp.extensions.formatDuration
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.extensions.deleteCurrentRentalNotification
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smascorelib.apiCalls.finishCurrentRental
import com.zendavio.smascorelib.apiCalls.patchCurrentRental
import com.zendavio.smascorelib.apiCalls.postQuickstartRental
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.errors.ErrorCode
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.rental.FinishRentalData
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.rental.FinishedRentalStatus
import com.zendavio.smascorelib.entities.rental.PatchRentalData
import com.zendavio.smascorelib.entities.rental.PostRentalData
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import com.zendavio.smascorelib.utils.KotlinTools

public class MapFragment : AbstractTopSnackbarFragment(), GoogleMap.OnMarkerClickListener,
    OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    private var currentRental: CurrentRental? = null
    private var selectedMarker: Marker? = null
    private var reservedMarker: Marker? = null
    private var parkingMarker: Marker? = null

    private var endRentalBottomSheetBehavior: UndraggableBottomSheetBehavior<ConstraintLayout>? =
        null

    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    private fun onEndRentalClicked() {
        // The previous error is hidden before a new attempt. INVISIBLE keeps the layout's space,
        // so the sheet does not change height.
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout)
            .visibility = View.INVISIBLE
        enableEndRentalChecklist(false)
        trackAnalyticsEvent(AnalyticsEvent.RentalEndRequested)
        setLoadingEndRental(true)
        val activity = smasActivity() ?: return
        finishCurrentRental(activity, FinishRentalData(FinishedRentalStatus.SUCCESSFUL), {
            enableEndRentalChecklist(true)
            onRentalFinished(it)
            setLoadingEndRental(false)
            smasActivity()?.setMenuItemTutorialVisible(false)
            sendRentalEndedSuccessfullyEventFor(it)
            fetchAndUpdateAnalyticsCustomerData()
        }, {
            // The checklist is re-enabled on failure too, so the user can correct the listed
            // problems and retry.
            enableEndRentalChecklist(true)
            when (it) {
                is SMASError -> showChangeRentalStatusFinishProblems(it)
                else -> onError(it)
            }
            setLoadingEndRental(false)
        })
    }

    private fun sendRentalEndedSuccessfullyEventFor(rentalFinished: FinishedRental) {
        // The map is mutable so the price entries can be added below.
        val rentalEndedProperties = mutableMapOf<String, Any>(
            EventProperty.RentalDrivenDistance.key to rentalFinished.drivenDistance,
            EventProperty.RentalParkingDuration.key to rentalFinished.previousTotalParkingDuration,
            EventProperty.RentalRidingDuration.key to rentalFinished.previousTotalRidingDuration,
        )
        // Prices are only added when both are known
        KotlinTools.safeLet(
            rentalFinished.price?.totalPrice,
            rentalFinished.price?.actualPrice
        ) { totalPrice, actualPrice ->
            rentalEndedProperties[EventProperty.RentalTotalPrice.key] = totalPrice
            rentalEndedProperties[EventProperty.RentalActualPrice.key] = actualPrice
        }
        trackAnalyticsEvent(AnalyticsEvent.RentalEndedSuccessfully, rentalEndedProperties)
    }

    private fun showChangeRentalStatusFinishProblems(error: SMASError) {
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout).visibility =
            View.VISIBLE
        val errorList = error.finishingProblemsRaw
        // Without listed finishing problems the error's own message is shown. Otherwise the
        // checklist is reset and the problems are listed instead.
        if (errorList.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.bottom_sheet_end_rental_error_text).text =
                error.message
        } else {
            resetChecklist()
            requireView().findViewById<TextView>(R.id.bottom_sheet_end_rental_error_text).text =
                getChangeRentalStatusProblems(errorList)
        }
    }

    private fun setLoadingEndRental(loading: Boolean) {
        // While the end request is running, the sheet cannot be dragged away.
        endRentalBottomSheetBehavior?.setAllowUserDragging(!loading)
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button)
            .setLoading(loading)
    }

    private fun onRentalFinished(rentalData: FinishedRental) {
        hideEndRentalBottomSheet()
        stopUpdateElapsedTimeRunner()
        removeCurrentRental()
        startSyncDataRunnable(0)

        val formattedDuration = smasActivity()?.formatDuration(
            rentalData.previousTotalParkingDuration + rentalData.previousTotalRidingDuration
        )
        // The summary is shown only while an activity is attached; the rental is already cleared
        // above in either case.
        if (formattedDuration != null) {
            showFinishRentalData(formattedDuration, rentalData, 10_000)
        }
    }

    private fun onStartRentalClicked() {
        currentRental?.let {
            // Captured before the request so the success callback reports the rental that was
            // started, even if the field changes while the request runs.
            val currentRental = it
            loadingStartRental(true)
            val activity = smasActivity() ?: return
            patchCurrentRental(activity, PatchRentalData(CurrentRentalStatus.RIDING), {
                createAnalyticsEventWithPositionIfPresent(
                    currentRental.vehicle.createAnalyticsMap(),
                    AnalyticsEvent.RentalStarted,
                    currentRental.vehicle.pickUpPosition.latLng()
                )
                onCurrentRentalStarted(it)
                loadingStartRental(false)
            }, {
                onError(it)
                loadingStartRental(false)
            })
        }
    }

    private fun loadingStartRental(loading: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start)
            .setLoading(loading)
        // Cancel is blocked while start is loading, so both requests cannot run at once.
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel).isEnabled =
            !loading
    }

    private fun onCurrentRentalStarted(currentRental: CurrentRental) {
        smasActivity()?.let {
            if (!it.hasUserSeenTutorial(currentRental.tutorial)) {
                startTutorial()
            }
        }
        onCurrentRentalLoaded(currentRental)
    }

    fun continueRegisterActivity(step: RegisterStep? = null) {
        smasActivity()?.openRegistrationWith(step)
    }

    /**
     * The progress bar and the snackbar action's loading state are cleared before the shared error
     * handling runs.
     */
    override fun onError(error: Throwable) {
        hideProgressBar()
        setSnackBarActionLoading(false)
        super.onError(error)
    }

    private fun onCancelRentalClicked() {
        if (currentRental == null)
            return
        // This mirrors loadingStartRental: start is blocked while cancel is loading.
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
            false
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
            .setLoading(true)
        val activity = smasActivity() ?: return
        finishCurrentRental(activity, FinishRentalData(FinishedRentalStatus.CANCELED), {
            onCurrentRentalCancelled()
            // Both callbacks restore the two buttons, so the sheet is usable again after success
            // or failure.
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
                true
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
                .setLoading(false)
            trackAnalyticsEvent(AnalyticsEvent.RentalCanceled)
            fetchAndUpdateAnalyticsCustomerData()
        }, {
            onError(it)
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
                true
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
                .setLoading(false)
        })
    }

    private fun onCurrentRentalCancelled() {
        // The reserved sheet is hidden before the rental state is cleared.
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        stopUpdateRemainingTimeRunner()
        removeCurrentRental()
        startSyncDataRunnable(0)
    }

    private fun removeCurrentRental() {
        setFindMeButtonVisible(false)
        smasActivity()?.setMenuItemTutorialVisible(false)
        // A failing marker removal is ignored so that clean-up continues; the field is cleared
        // either way.
        try {
            this.parkingMarker?.remove()
        } catch (_: Exception) {
        }
        parkingMarker = null
        try {
            this.reservedMarker?.remove()
        } catch (_: Exception) {
        }
        reservedMarker = null
        deleteCurrentRentalNotification()

        // The rental is cleared last, after the markers and the rental notification.
        currentRental = null
    }

    private fun onQuickstartClicked() {
        selectedMarker?.let {
            // Only markers tagged with an AvailableVehicle start a rental; other tags are ignored.
            when (it.tag) {
                is AvailableVehicle -> {
                    val selectedVehicle = it.tag as AvailableVehicle
                    executeQuickstart(selectedVehicle)
                }
            }
        }
    }

    private fun executeQuickstart(selectedVehicle: AvailableVehicle) {
        // Syncing is paused during the quickstart request; the failure callback restarts it.
        stopSyncDataRunnable()
        val postRentalData = PostRentalData(selectedVehicle.id)
        setQuickstarting(true)
        val activity = smasActivity() ?: return
        postQuickstartRental(activity, postRentalData, {
            // The field is set before onCurrentRentalStarted so that the handlers it calls see the
            // new rental.
            currentRental = it
            onCurrentRentalStarted(it)
            val customer = loadCustomer()
            if (customer != null) {
                createAnalyticsEventWithPositionIfPresent(
                    selectedVehicle.createAnalyticsMap() + customer.createCustomerCreditAnalyticsMap(),
                    AnalyticsEvent.RentalQuickStart,
                    selectedVehicle.latLng()
                )
                setQuickstarting(false)
            }
        }, {
            (transformTimeoutError(it))?.let { error ->
                onError(error)
            } ?: onError(it)
            // For a suspended customer the customer data is fetched again, so the app reflects the
            // suspension.
            if (it is SMASError && it.errorCode == ErrorCode.CustomerIsSuspended.value) {
                fetchCurrentCustomer()
            }
            setQuickstarting(false)
            startSyncDataRunnable(0)
        })
    }

    private fun onReserveVehicleClicked() {
        selectedMarker?.let {
            // As with quickstart, only AvailableVehicle tags lead to a reservation.
            when (it.tag) {
                is AvailableVehicle -> {
                    val selectedVehicle = it.tag as AvailableVehicle
                    reserveVehicle(selectedVehicle)
                }
            }
        }
    }
}
