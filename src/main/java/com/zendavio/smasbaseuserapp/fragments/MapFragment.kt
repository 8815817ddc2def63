package com.zendavio.smasbaseuserapp.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.createCustomerCreditAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.zendavio.smasbaseuserapp.extensions.formatDuration
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.extensions.latLngBounds
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smasbaseuserapp.utils.ViewUtils
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.views.TextViewCompatTint
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import org.joda.time.DateTime
import org.joda.time.Seconds

class MapFragment : AbstractTopSnackbarFragment(),
    GoogleMap.OnMarkerClickListener,
    OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {


    companion object {
        const val EXTRA_ACTION = "action"
    }

    private var isFetchingRental = false

    private var mGeoJsonLayer: GeoJsonLayer? = null

    private var currentRental: CurrentRental? = null
    private var vehicles: ArrayList<AvailableVehicle>? = null

    private var vehicleBottomSheetBehavior: BottomSheetBehavior<RelativeLayout>? = null
    private var endRentalBottomSheetBehavior: UndraggableBottomSheetBehavior<ConstraintLayout>? = null
    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var ridingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var parkingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    private var selectedMarker: Marker? = null
    private var reservedMarker: Marker? = null
    private var parkingMarker: Marker? = null

    private var fragmentMapView: View? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    private var map: GoogleMap? = null
    private var findMeButtonState = ViewUtils.HideAnimationState.Visible

    private val endRentalConditionsViewList = ArrayList<View>()

    private val vehicleMarkers = mutableMapOf<String, Marker>()

    // Vehicles are only shown from zoom level 9 on
    private val isMapOnVehicleZoom: Boolean
        get() {
            // Reports false until the map is ready, so no vehicles count as on screen before then.
            val zoom = map?.cameraPosition?.zoom ?: return false
            return zoom >= 9f
        }

    private val syncDataRunnable: Runnable = SyncDataRunnable(this)
    private val updateRemainingTimeRunnable: Runnable = UpdateRemainingTimeRunnable(this)
    private val updateElapsedTimeRunnable: Runnable = UpdateElapsedTimeRunnable(this)

    /**
     * The default interval is 20000 ms, i.e. the next sync runs 20 s after this call.
     */
    private fun startSyncDataRunnable(interval: Long = 20000L) {
        handler.postDelayed(syncDataRunnable, interval)
    }

    internal fun stopSyncDataRunnable() {
        handler.removeCallbacks(syncDataRunnable)
    }

    internal fun updateRemainingTimeView() {
        // Positive while the reservation lasts, negative once it has passed; e.g. reservedUntil 90
        // s ahead gives 90. Joda treats a null instant as now, giving 0.
        val remainingTime = Seconds.secondsBetween(DateTime.now(), currentRental?.reservedUntil).seconds
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_reserved_remaining_time_textView).text = context?.formatDuration(remainingTime)
    }

    internal fun updateElapsedTimeViews() {
        // The riding and parking sheets show the same count, measured from firstRidingAt.
        val elapsedTime = Seconds.secondsBetween(currentRental?.firstRidingAt, DateTime.now()).seconds
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_riding_elapsed_time_textView).text = context?.formatDuration(elapsedTime)
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_parking_elapsed_time_textView).text = context?.formatDuration(elapsedTime)
    }

    /**
     * selectedMarker is cleared on every call, even when no icon was reset or the reset threw.
     */
    private fun deselectMarker(closeVehicleBottomSheet: Boolean = true) {
        if (selectedMarker != null) {
            if (closeVehicleBottomSheet) {
                vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

                // The find-me button stays visible during a rental.
                if (currentRental == null) {
                    setFindMeButtonVisible(false)
                }
            }

            // Exceptions from resetting the icon are ignored.
            try {
                selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_unselected))
                // Unselected markers sit at z 1, below the selected one at z 2.
                selectedMarker?.zIndex = 1f
                selectedMarker?.setAnchor(0.5f, 1.0f)
            } catch (e: Exception) {
            }
        }
        selectedMarker = null
    }

    private fun setFindMeButtonVisible(visible: Boolean) {
        if (visible) {
            hideTopSnackbar()
            showFindMeButton()
        } else {
            hideFindMeButton()
        }
    }

    private fun showFindMeButton() {
        // The state turns Visible as soon as the animation starts, so a hide requested
        // mid-animation is not blocked.
        if (findMeButtonState.isVisible()) return

        findMeButtonState = ViewUtils.HideAnimationState.Showing
        requireView().findViewById<MaterialLoadingButton>(R.id.map_find_me_button)?.animate()?.translationY(0f)?.setDuration(200)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                findMeButtonState = ViewUtils.HideAnimationState.Visible
            }
        })
    }

    internal fun hideFindMeButton(onCompletion: (() -> Unit)? = null) {
        // When the button is already hidden or hiding, onCompletion is never invoked.
        if (findMeButtonState.isHidden()) return

        findMeButtonState = ViewUtils.HideAnimationState.Hiding
        requireView().findViewById<MaterialLoadingButton>(R.id.map_find_me_button)?.let {
            // Slides the button up by its own height.
            it.animate().translationY(-it.height.toFloat()).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    try {
                        // The state becomes Hidden only at the end of the animation, so a show
                        // requested meanwhile still runs.
                        findMeButtonState = ViewUtils.HideAnimationState.Hidden
                        onCompletion?.invoke()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    private fun isReserving(): Boolean {
        // The loading state of the reserve buttons is what marks a reservation as in progress.
        return requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).loading ||
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).loading
    }

    private fun setReserving(reserving: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).loading = reserving
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).loading = reserving
        // Reserving and quickstarting exclude each other: each disables the other's buttons.
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).isEnabled = !reserving
    }

    private fun isQuickstarting(): Boolean {
        return requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).loading
    }

    private fun setQuickstarting(quickstarting: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).isEnabled = !quickstarting
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).isEnabled = !quickstarting
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).loading = quickstarting
    }

    private fun setReserveEnable(enable: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).isEnabled = enable
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).isEnabled = enable
    }

    /**
     * Returning true consumes the click, so the map skips its default behaviour of centring on the
     * marker and opening an info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        when (val tag = marker.tag) {
            is AvailableVehicle -> onAvailableVehicleMarkerClicked(tag, marker)
            is City -> onCityMarkerClicked(tag)
        }

        return true
    }

    private fun onCityMarkerClicked(city: City) {
        // 100 is the padding around the city bounds.
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(city.latLngBounds(), 100))
    }

    private fun onAvailableVehicleMarkerClicked(availableVehicle: AvailableVehicle, marker: Marker): Boolean {
        val currentRental = this.currentRental
        // Taps on vehicles are handled only with no rental and no reservation under way; otherwise
        // the else branch runs.
        if (currentRental == null && !isReserving()) {
            var firstSelection = false
            // Read before deselectMarker, which clears selectedMarker.
            val lastSelectedVehicle = selectedMarker?.tag as AvailableVehicle?
            if (selectedMarker != null) {
                firstSelection = true
            }

            // The vehicle sheet stays open because it is refilled and expanded for the tapped
            // vehicle.
            deselectMarker(false)

            // Tapping the already selected vehicle again logs no second selection event.
            if (availableVehicle != lastSelectedVehicle) {
                val customer: Customer? = loadCustomer()
                var values = createAnalyticsMap(availableVehicle)
                if (customer != null) {
                    values += createCustomerCreditAnalyticsMap(customer)
                }
                createAnalyticsEventWithPositionIfPresent(values, AnalyticsEvent.VehicleSelected, availableVehicle.latLng())
            }

            updateBottomSheetAvailableVehicle(availableVehicle)
            setFindMeButtonVisible(isCustomerActive() && availableVehicle.possibleActions.findMe)

            // Must be set before the zoom and icon changes below, which act on selectedMarker.
            selectedMarker = marker

            if (firstSelection) {
                zoomToMyLocationAndMarker(marker)
            }

            selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected))
            selectedMarker?.zIndex = 2f
            selectedMarker?.setAnchor(0.5f, 1.0f)

            updateButtons()

            vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            return false
        } else {
            // During a reservation or parking, tapping a vehicle offers to zoom to the rental's
            // own marker instead of selecting another.
            if (currentRental?.status == CurrentRentalStatus.RESERVED || currentRental?.status == CurrentRentalStatus.PARKING) {
                requireActivity().alert(getString(R.string.map_navigate_scooter_message), getString(R.string.map_navigate_scooter_title)) {
                    yesButton {
                        zoomToMyLocationAndMarker(if (currentRental?.status == CurrentRentalStatus.PARKING) parkingMarker else reservedMarker)
                    }
                    noButton { }
                }.show()
            }
        }

        return true
    }
}
