package com.zendavio.smasbaseuserapp.fragments

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.createCustomerCreditAnalyticsMap
import com.zendavio.smasbaseuserapp.extensions.isFindMeVisible
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.extensions.showCurrentRentalNotification
import com.zendavio.smasbaseuserapp.extensions.toBoundsString
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smasbaseuserapp.utils.views.TextViewCompatTint
import com.zendavio.smascorelib.apiCalls.fetchAvailableVehicles
import com.zendavio.smascorelib.apiCalls.postRental
import com.zendavio.smascorelib.entities.errors.ErrorCode
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.rental.PostRentalData
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle

class MapFragment : AbstractTopSnackbarFragment(),
        GoogleMap.OnMarkerClickListener, OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener
{

    //
    // Companion object
    //
    companion object
    {

        // These are the accepted values of the "action" fragment argument.
        const val ACTION_START_RENTAL = "start"
        const val ACTION_PAUSE_RENTAL = "pause"
        const val ACTION_CONTINUE_RENTAL = "continue"
        const val ACTION_CANCEL_RENTAL = "cancel"
        const val ACTION_END_RENTAL = "end"

    }

    //
    // View variables
    //

    // State and content
    private var map: GoogleMap? = null
    private var currentRental: CurrentRental? = null

    private var reservedMarker: Marker? = null
    private var parkingMarker: Marker? = null

    // Bottom sheet behaviours
    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var ridingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var parkingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    // Handler & Runnables

    private val updateRemainingTimeRunnable = object : Runnable
    {
        // Each tick re-posts this runnable through startRemainingTimeUpdater, so it repeats every
        // 500 ms until stopUpdateRemainingTimeRunner removes it.
        override fun run()
        {
            updateRemainingTimeView()
            startRemainingTimeUpdater()
        }
    }
    private val updateElapsedTimeRunnable = object : Runnable
    {
        // Same self-re-posting loop as the remaining-time runnable, ended only by
        // stopUpdateElapsedTimeRunner.
        override fun run()
        {
            updateElapsedTimeViews()
            startElapsedTimeUpdater()
        }
    }

    private fun reserveVehicle(selectedVehicle: AvailableVehicle)
    {
        // Sync is paused while the reservation request runs. The error branch restarts it with
        // zero delay, and on success onCurrentRentalLoaded restarts it only if no rental came
        // back.
        stopSyncDataRunnable()
        val postRentalData = PostRentalData(selectedVehicle.id)
        setReserving(true)
        smasActivity()?.let { activity ->
            postRental(activity,
                    postRentalData,
                    { currentRental ->
                        setReserving(false)
                        onCurrentRentalLoaded(currentRental)
                        loadCustomer()?.let { customer ->
                            createAnalyticsEventWithPositionIfPresent(
                                    createAnalyticsMap(selectedVehicle) + createCustomerCreditAnalyticsMap(customer),
                                    AnalyticsEvent.RentalReserved,
                                    selectedVehicle.latLng()
                            )
                        }
                    },
                    { throwable ->
                        transformTimeoutError(throwable)?.let {
                            onError(it)
                        } ?: kotlin.run {
                            onError(throwable)
                        }
                        // On a suspension error the customer is fetched again, so the current
                        // customer data is loaded anew.
                        if (throwable is SMASError && throwable.errorCode == ErrorCode.CustomerIsSuspended.value) fetchCurrentCustomer()
                        setReserving(false)
                        // Reserving is cleared before sync restarts, so the button state is reset
                        // even though the reservation failed.
                        startSyncDataRunnable(0L)
                    }
            )
        }
    }

    //
    // Fragment methods
    //

    override fun onResume()
    {
        super.onResume()
        updateButtons()
        requireView().findViewById<MapView>(R.id.main_mapView).onResume()
        smasActivity()?.setMenuItemTutorialVisible(false)
        enableFindMeButtonBasedOnTiming()
        val customer = loadCustomer()
        // With a cached customer the known rental is shown again at once. Without one, the sync
        // runnable is started.
        if (customer != null)
        {
            onCustomerLoaded(customer)
            currentRental?.let {
                showCurrentRental(it)
            }
        }
        else
        {
            startSyncDataRunnable()
        }
    }

    override fun stopAllRunners()
    {
        super.stopAllRunners()
        stopSyncDataRunnable()
        stopUpdateElapsedTimeRunner()
        stopUpdateRemainingTimeRunner()
    }

    override fun onPause()
    {
        super.onPause()
        requireView().findViewById<MapView>(R.id.main_mapView).onPause()
    }

    override fun onLowMemory()
    {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.main_mapView).onLowMemory()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // requireView() would throw if the view no longer exists here. The null-safe calls then
        // skip forwarding.
        view?.findViewById<MapView>(R.id.main_mapView)?.onDestroy()
    }

    private fun stopUpdateRemainingTimeRunner()
    {
        // Any exception from removeCallbacks is ignored, so stopAllRunners always goes on to the
        // next stop.
        try
        {
            handler.removeCallbacks(updateRemainingTimeRunnable)
        }
        catch (e: Exception)
        {
        }
    }

    fun stopUpdateElapsedTimeRunner()
    {
        try
        {
            handler.removeCallbacks(updateElapsedTimeRunnable)
        }
        catch (e: Exception)
        {
        }
    }

    override fun onStart()
    {
        super.onStart()
        requireView().findViewById<MapView>(R.id.main_mapView).onStart()
    }

    override fun onStop()
    {
        super.onStop()
        requireView().findViewById<MapView>(R.id.main_mapView).onStop()
    }
    //
    // Rental view methods
    //

    private fun onCurrentRentalLoaded(currentRental: CurrentRental?, initial: Boolean = false)
    {
        // The field is set before the map is cleared, so showCurrentRental and later lifecycle
        // calls see the new rental. A null rental triggers an immediate sync instead.
        this.currentRental = currentRental
        deselectMarker(true)
        clearMap()
        currentRental?.let {
            showCurrentRental(it, initial)
        } ?: startSyncDataRunnable(0L)
    }

    private fun transformTimeoutError(error: Throwable): SMASError?
    {
        return if (error is SMASError && error.errorCode == ErrorCode.DeviceCommunicationTimeout.value)
        {
            val newMessage = getString(R.string.change_rental_status_problem_device_connection_failed_message)
            SMASError(error.errorCode, newMessage)
        }
        else null
    }

    private fun showCurrentRental(currentRental: CurrentRental, initial: Boolean = false)
    {
        considerShowTutorialIfPresent(currentRental)
        setFindMeButtonVisible(isCustomerActive() && currentRental.isFindMeVisible())
        hideProgressBar()
        // Any remaining-time loop is stopped here. Only the RESERVED branch starts it again.
        stopUpdateRemainingTimeRunner()
        startElapsedTimeUpdater()
        showCurrentRentalNotification(currentRental)

        // Old marker references are dropped. Each status branch clears the map and adds only its
        // own marker.
        reservedMarker = null
        parkingMarker = null

        updateImageViews(currentRental)
        loadAndShowBusinessArea(currentRental.city)

        // The "action" argument holds one of the ACTION_* values. It is acted on only when initial
        // is true, so it fires on the first load, not on later refreshes.
        val action = arguments?.getString("action")

        // A status other than these three gets only the common updates above, with no bottom sheet
        // or marker change.
        if (currentRental.status == CurrentRentalStatus.RESERVED)
        {
            showReservedRental(currentRental, initial, action)
        }
        else if (currentRental.status == CurrentRentalStatus.RIDING)
        {
            showRidingRental(currentRental, initial, action)
        }
        else if (currentRental.status == CurrentRentalStatus.PARKING)
        {
            showParkingRental(currentRental, initial, action)
        }
    }

    private fun showParkingRental(currentRental: CurrentRental, initial: Boolean, action: String?)
    {
        val vehicle = currentRental.vehicle

        requireView().findViewById<TextView>(R.id.bottom_sheet_parking_license_plate_textView).text = vehicle.licensePlate
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_parking_position_textView).text = vehicle.pickUpPosition.formattedAddress

        reservedBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        ridingBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        parkingBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

        clearMap()
        parkingMarker = addPickupPositionMarker(currentRental)
        updateElapsedTimeViews()
        startElapsedTimeUpdater()

        // Only continue or end are taken from the arguments here. Other actions are ignored in the
        // PARKING state.
        if (initial)
        {
            if (ACTION_CONTINUE_RENTAL == action)
            {
                onContinueRentalClicked()
            }
            else if (ACTION_END_RENTAL == action)
            {
                onStartEndRentalClicked()
            }
        }
    }

    private fun showReservedRental(currentRental: CurrentRental, initial: Boolean, action: String?)
    {
        val vehicle = currentRental.vehicle

        requireView().findViewById<TextView>(R.id.bottom_sheet_reserved_license_plate_textView).text = vehicle.licensePlate
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_reserved_position_textView).text = vehicle.pickUpPosition.formattedAddress

        clearMap()
        reservedMarker = addPickupPositionMarker(currentRental)
        updateRemainingTimeView()
        startRemainingTimeUpdater()
        reservedBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

        // In RESERVED only cancel or start are accepted.
        if (initial)
        {
            if (ACTION_CANCEL_RENTAL == action)
            {
                onCancelRentalClicked()
            }
            else if (ACTION_START_RENTAL == action)
            {
                onStartRentalClicked()
            }
        }

    }

    private fun considerShowTutorialIfPresent(currentRental: CurrentRental)
    {
        // The tutorial menu item is visible only when the rental has a non-empty tutorial.
        if (!currentRental.tutorial.isEmpty())
        {
            smasActivity()?.setMenuItemTutorialVisible(true)
        }
        else
        {
            smasActivity()?.setMenuItemTutorialVisible(false)
        }
    }

    private fun showRidingRental(currentRental: CurrentRental, initial: Boolean, action: String?)
    {
        reservedBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        parkingBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

        clearMap()
        ridingBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
        updateElapsedTimeViews()
        startElapsedTimeUpdater()

        // The pause button is shown only when the rental allows parking.
        if (currentRental.possibleActions.park)
        {
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause)
                .visibility = View.VISIBLE
        }
        else
        {
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause)
                .visibility = View.GONE
        }

        if (initial)
        {
            // In RIDING only pause or end are accepted.
            if (ACTION_PAUSE_RENTAL == action)
            {
                onPauseRentalClicked()
            }
            else if (ACTION_END_RENTAL == action)
            {
                onStartEndRentalClicked()
            }
        }
    }

    private fun updateImageViews(currentRental: CurrentRental)
    {
        val imageUrl = currentRental.vehicle.imageUrl

        // A null URL leaves whatever image the views already hold. The riding sheet has no image.
        if (imageUrl != null)
        {
            Glide.with(this).load(imageUrl).into(requireView().findViewById<AppCompatImageView>(R.id.bottom_sheet_reserved_imageView))
            Glide.with(this).load(imageUrl).into(requireView().findViewById<AppCompatImageView>(R.id.bottom_sheet_parking_imageView))
        }

    }

    private fun addPickupPositionMarker(currentRental: CurrentRental): Marker?
    {
        val vehicle = currentRental.vehicle

        // zIndex 2 draws this marker above markers with a lower zIndex. anchor(0.5, 1.0) puts the
        // bottom centre of the icon on the position.
        val markerOptions = MarkerOptions()
            .position(LatLng(vehicle.pickUpPosition.latitude, vehicle.pickUpPosition.longitude))
            .title(vehicle.formattedName)
            .zIndex(2f)
            .anchor(0.5f, 1.0f)
        // Only RESERVED and PARKING get a custom icon. Any other status uses the default marker.
        if (currentRental.status == CurrentRentalStatus.RESERVED)
        {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_reserved))
        }
        else if (currentRental.status == CurrentRentalStatus.PARKING)
        {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_parking))
        }

        // Returns null while the map is not ready, so nothing is drawn then.
        return map?.addMarker(markerOptions)
    }

    //
    // Update time Methods
    //

    fun startRemainingTimeUpdater()
    {
        // The first tick comes 500 ms after the call, not at once, so callers update the view
        // directly first.
        handler.postDelayed(updateRemainingTimeRunnable, 500L)
    }

    fun startElapsedTimeUpdater()
    {
        handler.postDelayed(updateElapsedTimeRunnable, 500L)
    }

    //
    // Fetch available vehicles
    //

    private fun fetchAvailableVehicles(initial: Boolean = false)
    {
        // Rental views are hidden before every fetch. The progress bar is shown only on the
        // initial fetch.
        hideRentalViewsAndDeselectMarker()

        if (initial)
        {
            showProgressBar()
        }

        smasActivity()?.let { activity ->
            fetchAvailableVehicles(
                activity,
                getCurrentMapBounds().toBoundsString(),
                { onAvailableVehiclesLoaded(it, initial) },
                { onError(it) }
            )
        }
    }

}
