package com.zendavio.smasbaseuserapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smasbaseuserapp.utils.views.TextViewCompatTint
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

/**
 * Map screen with a vehicle sheet and a reserved sheet. The map waits for both layout and map
 * readiness through OnMapAndViewReadyListener.
 */
class MapFragment : AbstractTopSnackbarFragment(),
    GoogleMap.OnMarkerClickListener, OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    // BottomSheets
    private var vehicleBottomSheetBehavior: BottomSheetBehavior<RelativeLayout>? = null
    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    // Other
    private var fragmentMapView: View? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var selectedMarker: Marker? = null
    private var reservedMarker: Marker? = null

    /**
     * Read by initEndRentalConditions and the reserved sheet's slide handling; null means no
     * rental is known.
     */
    var currentRental: CurrentRental? = null

    private val endRentalConditionsViewList = ArrayList<View>()

    /**
     * Fills the vehicle sheet for one vehicle. It shows quickstart and reserve buttons according
     * to possibleActions, with exactly one visibility set per button in each of the four cases.
     */
    private fun updateBottomSheetAvailableVehicle(vehicle: AvailableVehicle) {
        requireView().findViewById<TextView>(R.id.bottom_sheet_vehicle_license_plate_textView)
            .text = vehicle.licensePlate
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_vehicle_soc_textView)
            .text = getString(R.string.general_fuel_level_format, vehicle.stateOfCharge)

        val imageUrl = vehicle.imageUrl
        // With no URL, Glide is not called and the image view keeps whatever it showed before.
        if (imageUrl != null) {
            Glide.with(this).load(imageUrl)
                .into(requireView().findViewById<AppCompatImageView>(R.id.bottom_sheet_vehicle_imageView))
        }

        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_vehicle_position_textView)
            .text = vehicle.currentPosition.formattedAddress

        // Show the buttons depending on whether quickstart/reserve is possible
        if (vehicle.possibleActions.quickStart) {
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart)
                .visibility = View.VISIBLE

            // Reserve might not be possible
            if (vehicle.possibleActions.reserve) {
                // BOTH quickstart AND reserve are available
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second)
                    .visibility = View.VISIBLE

                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight)
                    .visibility = View.GONE
            } else {
                // ONLY quickstart is available
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second)
                    .visibility = View.GONE

                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight)
                    .visibility = View.GONE
            }
        } else {
            // Quickstart is NOT available
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart)
                .visibility = View.GONE

            // Reserve might not be possible
            if (vehicle.possibleActions.reserve) {

                // ONLY reserve is available, quickstart is NOT available
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second)
                    .visibility = View.GONE

                // Reserve gets the highlighted button only when it is the sole available action.
                // Next to quickstart it uses the secondary style.
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight)
                    .visibility = View.VISIBLE
            } else {
                // NEITHER quickstart NOR reserve are available
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second)
                    .visibility = View.GONE

                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight)
                    .visibility = View.GONE
            }
        }
    }

    private fun createAnalyticsEventWithPositionIfPresent(
        baseMap: Map<String, Any>,
        analyticsEvent: AnalyticsEvent,
        vehiclePosition: LatLng?
    ) {
        // Runs off the main thread. toMutableMap copies the map, so the caller's baseMap is never
        // modified.
        doAsync {
            // Add the vehicle position to the event data if there is one
            val extraData = baseMap.toMutableMap()
            // Without a position, the event is logged with the base data only.
            if (vehiclePosition != null) {
                extraData["latitude"] = vehiclePosition.latitude
                extraData["longitude"] = vehiclePosition.longitude
            }
            logAnalyticsEvent(analyticsEvent, extraData)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept so the inflated root stays reachable outside the view callbacks.
        fragmentMapView = inflater.inflate(R.layout.fragment_map, container, false)
        return fragmentMapView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forward the lifecycle call to the map view
        requireView().findViewById<MapView>(R.id.main_mapView).onCreate(savedInstanceState)
        // Notifies this fragment once both the layout and the map are ready
        OnMapAndViewReadyListener(requireView().findViewById<MapView>(R.id.main_mapView), this)

        // Throws if the fragment is not attached to the expected activity.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(smasActivity()!!)

        // Specific methods for every bottom sheet to initialize
        initVehicleBottomSheet(view)
        initReservedBottomSheet(view)
        initRidingBottomSheet(view)
        initParkingBottomSheet(view)
        initEndRentalBottomSheet(view)

        initShadows()
        initOnClickListeners()

        // Show the scan button only if configured
        initScanButton()

        // At creation this mainly ensures the end-rental button starts disabled.
        resetChecklist()

        val vto = view.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Run once, as soon as the view has been measured
                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // An offset of -1 is BottomSheetBehavior's hidden position, matching the
                    // STATE_HIDDEN the vehicle sheet starts in.
                    correctMapPaddingForBottomSheet(-1f, view.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle))
                }
            }
        })

    }

    private fun initScanButton() {
        if (loadConfiguration().scanCode.showButton) {
            requireView().findViewById<MaterialButton>(R.id.map_scan_code_button).visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialButton>(R.id.map_scan_code_button).visibility = View.GONE
        }
    }

    /**
     * Rebuilds the end-rental checklist from currentRental, one switch per condition text. With no
     * rental the checklist stays empty.
     */
    private fun initEndRentalConditions() {
        // Remove old views
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist).removeAllViews()

        // Cleared together with the layout so the list only ever holds switches that are currently
        // shown. Otherwise the end-rental check would consult detached switches.
        endRentalConditionsViewList.clear()

        currentRental?.let { rental ->
            // For each condition add a switch to the layout
            rental.endRentalChecklist.forEach { conditionText: String ->
                val viewToAdd = layoutInflater.inflate(
                    R.layout.listitem_switch,
                    requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist),
                    false
                )
                viewToAdd.findViewById<Switch>(R.id.end_rental_switch).text = conditionText
                viewToAdd.findViewById<Switch>(R.id.end_rental_switch)
                    .onCheckedChange { _, _ -> enableEndRentalButtonIfChecksAreOk() }

                endRentalConditionsViewList.add(viewToAdd)
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist)
                    .addView(viewToAdd)
            }
        }
    }

    private fun resetChecklist() {
        // get every switch from checklist and reset its value to false
        for (view in endRentalConditionsViewList) {
            val switch = view.findViewById<Switch>(R.id.end_rental_switch)
            switch.isChecked = false
        }
        // The button is disabled even when the list is empty. It is only re-enabled through
        // enableEndRentalButtonIfChecksAreOk, which the switches trigger.
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button).isEnabled =
            false
    }

    /**
     * Whenever the user checks a box, this method is called to
     * check if all conditions from The "End rental bottom sheet" have been checked.
     *
     * If yes, then set end-rental button to enabled.
     */
    internal fun enableEndRentalButtonIfChecksAreOk() {
        // Find a switch that is not checked
        val viewNotChecked =
            endRentalConditionsViewList.find {
                // With an empty checklist nothing is found, so the button is enabled.
                !it.findViewById<Switch>(R.id.end_rental_switch).isChecked
            }

        // requireView throws once the view is gone, for example when a switch callback arrives
        // late.
        try {
            // Try to enable or disable the button
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button).isEnabled =
                (viewNotChecked == null)
        } catch (e: Exception) {
            // The view may be gone already; log this outside of dev builds
            if (!isDev()) Crashlytics.logException(e)
        }
    }

    /* ************************************************************************
     *
     * - BOTTOM SHEET SPECIFIC METHODS - Collapse and back-gestures
     *
     ************************************************************************ */

    private fun initVehicleBottomSheet(view: View) {
        vehicleBottomSheetBehavior =
            BottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle))
        // Completely hide bottom sheet by default
        vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN


        vehicleBottomSheetBehavior?.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // While a reservation or quickstart is in progress, a drag is snapped back to
            // expanded, so the sheet cannot be collapsed or hidden mid-action.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // If the user tries to collapse a quickstart or reserve...
                if ((isReserving() || isQuickstarting()) && newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Cancel this state here, go straight back to expanded
                    vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }

                // Hiding the sheet by any means clears the marker selection, keeping the selected
                // marker in step with the visible sheet.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    deselectMarker(false)
                }

                // selectedMarker may be null here; that case is left to zoomToMyLocationAndMarker.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    zoomToMyLocationAndMarker(selectedMarker)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // onSlide can fire after the view is destroyed, when requireView throws. Those
                // calls are dropped silently.
                try {
                    val reactButton =
                        requireView().findViewById<View>(R.id.bottom_sheet_vehicle_back)
                    moveMyLocationFAB(slideOffset, view, reactButton)
                    correctMapPaddingForBottomSheet(slideOffset, bottomSheet)
                } catch (e: Exception) {
                    // The views may be gone already
                }

            }
        })
    }

    private fun initReservedBottomSheet(view: View) {

        // The cast requires bottom_sheet_reserved to declare UndraggableBottomSheetBehavior in the
        // layout; any other behavior throws here.
        reservedBottomSheetBehavior = UndraggableBottomSheetBehavior.from(
            requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_reserved)
        ) as UndraggableBottomSheetBehavior<RelativeLayout>
        // The user cannot drag this sheet, so its state only changes from code.
        reservedBottomSheetBehavior?.setAllowUserDragging(false)

        // Initially set the state to HIDDEN.
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        reservedBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Expand --> Center and zoom on reserved car
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        // A reserved sheet can expand before its marker exists; zooming is then
                        // skipped.
                        if (reservedMarker != null) {
                            zoomToMyLocationAndMarker(reservedMarker)
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // A null rental still moves the button and padding. Only a known rental that
                    // is not RESERVED skips this, so the sheet's slide does not shift the map
                    // during other rental phases.
                    if (currentRental != null && currentRental?.status != CurrentRentalStatus.RESERVED) {
                        return
                    }
                    val backButtonFloatingActionButton =
                        requireView().findViewById<View>(R.id.bottom_sheet_reserved_back)
                    moveMyLocationFAB(slideOffset, view, backButtonFloatingActionButton)
                    correctMapPaddingForBottomSheet(
                        slideOffset,
                        requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_reserved)
                    )
                }
            })
    }
}
