package com.zendavio.smasbaseuserapp.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle
import com.tbruyelle.rxpermissions2.RxPermissions
import com.zendavio.androidtools.GeneralTools
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.activities.scancode.AbstractCodeActivity
import com.zendavio.smasbaseuserapp.activities.scancode.ScanCodeActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.createBasicAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.createCustomerCreditAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.latLng
import com.zendavio.smasbaseuserapp.extensions.clone
import com.zendavio.smasbaseuserapp.extensions.deleteCurrentRentalNotification
import com.zendavio.smasbaseuserapp.extensions.firstIfExists
import com.zendavio.smasbaseuserapp.extensions.formatDuration
import com.zendavio.smasbaseuserapp.extensions.getCol
import com.zendavio.smasbaseuserapp.extensions.intersects
import com.zendavio.smasbaseuserapp.extensions.isAccountingDataMissing
import com.zendavio.smasbaseuserapp.extensions.isActive
import com.zendavio.smasbaseuserapp.extensions.isAddressDataMissing
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckFailed
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckNotYetTriggered
import com.zendavio.smasbaseuserapp.extensions.isDrivingLicenseCheckPending
import com.zendavio.smasbaseuserapp.extensions.isEmailConfirmingMissing
import com.zendavio.smasbaseuserapp.extensions.isFindMeVisible
import com.zendavio.smasbaseuserapp.extensions.isPersonalDataMissing
import com.zendavio.smasbaseuserapp.extensions.isRegistrationCodeMissing
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.extensions.latLngBounds
import com.zendavio.smasbaseuserapp.extensions.showCurrentRentalNotification
import com.zendavio.smasbaseuserapp.extensions.toBoundsString
import com.zendavio.smasbaseuserapp.utils.Constants
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smasbaseuserapp.utils.ViewUtils
import com.zendavio.smasbaseuserapp.utils.entities.BusinessAreaHolder
import com.zendavio.smasbaseuserapp.utils.views.TextViewCompatTint
import com.zendavio.smascorelib.apiCalls.fetchAvailableVehicles
import com.zendavio.smascorelib.apiCalls.fetchBusinessArea
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.fetchCurrentRental as fetchCurrentRentalRequest
import com.zendavio.smascorelib.apiCalls.fetchRegistrationConfiguration
import com.zendavio.smascorelib.apiCalls.finishCurrentRental
import com.zendavio.smascorelib.apiCalls.patchCurrentRental
import com.zendavio.smascorelib.apiCalls.postCustomerEmail
import com.zendavio.smascorelib.apiCalls.postQuickstartRental
import com.zendavio.smascorelib.apiCalls.postRental
import com.zendavio.smascorelib.apiCalls.postRetryPaymentCollection
import com.zendavio.smascorelib.apiCalls.sendFindMeAction
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatus
import com.zendavio.smascorelib.entities.customer.PostCustomerEmailData
import com.zendavio.smascorelib.entities.customer.SuspensionReason
import com.zendavio.smascorelib.entities.errors.ChangeRentalStatusProblem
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
import com.zendavio.smascorelib.entities.vehicle.BasicVehicle
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import com.zendavio.smascorelib.utils.KotlinTools
import kotlin.math.max
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.selector
import org.joda.time.DateTime
import org.joda.time.Seconds
import org.json.JSONObject

/**
 * Vehicle and pickup markers anchor at bottom centre so the pin tip sits on the position; city
 * markers anchor at their centre.
 */
const val MARKER_ANCHOR_X = 0.5f
const val MARKER_ANCHOR_Y = 1f
const val CITY_MARKER_ANCHOR_X = 0.5f
const val CITY_MARKER_ANCHOR_Y = 0.5f

/**
 * Pixel padding for newLatLngBounds: MAP_PADDING for zooms around the user and markers,
 * MAP_CITY_PADDING when a city marker is tapped.
 */
const val MAP_PADDING = 200
const val MAP_CITY_PADDING = 100
/**
 * Minimum gap in seconds between confirmation mails; onCustomerEmailConfirmMissing hands it to
 * runMethodsForTimings together with LAST_SENT_CONFIRM_MAIL_TIMESTAMP_KEY.
 */
const val RESEND_CONFIRM_MAIL_INTERVAL_IN_SECONDS = 5 * 60 // 5 minutes
const val MAP_ZOOM_ANIMATION_DURATION_SHORT = 300 // 300ms
const val MAP_ZOOM_ANIMATION_DURATION = 500 // 500ms

/**
 * Request codes for startActivityForResult; onActivityResult tells the location settings flow and
 * the scan activity apart by them.
 */
const val REQUEST_CODE_LOCATION_SETTINGS = 3
const val REQUEST_CODE_SCAN_CODE = 4

/**
 * zoomToMarkers uses MAX_ZOOM_LEVEL as a floor for single-point zooms, not as a ceiling;
 * CITY_ZOOM_LEVEL is the threshold between city markers and vehicle markers.
 */
const val MAX_ZOOM_LEVEL = 16f
const val CITY_ZOOM_LEVEL = 9f

/**
 * Same string values as the companion's rental action constants.
 */
const val ACTION_START = "start"
const val ACTION_CONTINUE = "continue"
const val ACTION_PAUSE = "pause"
const val ACTION_END_RENTAL = "end"
const val ACTION_CANCEL = "cancel"

/**
 * Elevations applied in initShadows: vehicle images sit above their license-plate rows, and the
 * end-rental sheet sits above all other sheets.
 */
const val NORMAL_ELEVATION = 7f
const val TOP_ELEVATION = 20f
const val LOWER_ELEVATION = 6f
/**
 * Gap in dp between the my-location FAB and the top of the visible sheet, used by
 * moveMyLocationFAB.
 */
const val MY_LOCATION_BUTTON_BOTTOM_MARGIN = 16f
const val MY_LOCATION_BUTTON_BOTTOM_MARGIN_SCAN = 64f

const val FIND_ME_ENABLE_CHECK_INTERVAL = 1000L // 1000ms

/**
 * Delay in ms before onActivityResult runs the my-location action again after the settings screen
 * returned OK.
 */
const val MY_LOCATION_DELAY = 1000L

/**
 * Duration of the slide animations in showFindMeButton and hideFindMeButton.
 */
const val FIND_ME_ANIMATION_DURATION = 200L // 200ms

/**
 * Selected and rental pickup markers are drawn above unselected vehicle markers.
 */
const val Z_INDEX_SELECTED = 2f
const val Z_INDEX_NORMAL = 1f

const val CUSTOM_CITY_MARKER_SIZE_IN_DP = 64.0f
const val BOTTOM_SHEET_ELEVATION = 7.0f

/**
 * Secure-preference keys for the last visible bounds, stored as "lat,lng" strings by
 * saveMapPosition and read back by readInitialNECoordinates and readInitialSWCoordinates.
 */
const val LAST_MAP_SW_KEY = "last_map_sw"
const val LAST_MAP_NE_KEY = "last_map_ne"
/**
 * Holds the Gson JSON of the DateTime of the last successful find-me call; sendFindMe writes it
 * and enableFindMeButtonBasedOnTiming passes the key to runMethodsForTimings.
 */
const val LAST_FIND_ME_EXECUTED_KEY = "last_find_me_executed"
/**
 * How long should the user be able to use find me? in seconds.
 */
const val FIND_ME_DISABLED_DURATION = 10


/**
 * Retry-payment counterpart of the mail interval: 120 seconds, with the timestamp written by
 * retryPayment under the key below.
 */
const val RESEND_RETRY_PAYMENT_INTERVAL_IN_SECONDS = 120
const val LAST_SENT_RETRY_PAYMENT_TIMESTAMP_KEY = "last_sent_retry_payment_timestamp"

const val LAST_SENT_CONFIRM_MAIL_TIMESTAMP_KEY = "last_sent_confirm_mail_timestamp"

/**
 * Ms time to sync data
 */
const val SYNC_DATA_INTERVAL: Long = 20000

/**
 * Businessarea cache time in hours
 */
const val BUSINESS_AREA_CACHE_TIME_IN_HOURS = 6

/**
 * Marker taps arrive through onMarkerClick. The GoogleMap arrives through onMapReady, because
 * onViewCreated registers this fragment with OnMapAndViewReadyListener.
 */
class MapFragment : AbstractTopSnackbarFragment(),
    GoogleMap.OnMarkerClickListener,
    OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    //
    // Companion object
    //
    companion object
    {

        // Values read from the EXTRA_ACTION argument. On an initial rental load the show helpers
        // trigger the matching button action once; for example, "cancel" on a reserved rental
        // calls onCancelRentalClicked.
        const val ACTION_START_RENTAL = "start"
        const val ACTION_PAUSE_RENTAL = "pause"
        const val ACTION_CONTINUE_RENTAL = "continue"
        const val ACTION_CANCEL_RENTAL = "cancel"
        const val ACTION_END_RENTAL = "end"
        const val EXTRA_ACTION = "action"

    }

    /**
     * True while fetchCurrentRental waits; it makes loadMapDataIfNecessary return early, so no
     * vehicles are fetched before it is known whether a rental exists.
     */
    private var isFetchingRental = false

    /**
     * The business-area layer drawn last; each addBusinessAreaToMap call replaces it, and
     * zoomToMyLocationOrBusinessArea uses its bounding box when location permission is missing.
     */
    private var mGeoJsonLayer: GeoJsonLayer? = null

    /**
     * Null means no active rental; marker taps, business-area drawing, map data loading and
     * find-me all branch on it.
     */
    var currentRental: CurrentRental? = null

    /**
     * Null until the first vehicle list is loaded in onAvailableVehiclesLoaded; onMapReady uses
     * null to start the initial loadAllData.
     */
    internal var vehicles: ArrayList<AvailableVehicle>? = null

    /**
     * Draggable sheet for an available vehicle; the rental sheets below use
     * UndraggableBottomSheetBehavior and are moved only by code.
     */
    private var vehicleBottomSheetBehavior: BottomSheetBehavior<RelativeLayout>? = null

    private var endRentalBottomSheetBehavior: UndraggableBottomSheetBehavior<ConstraintLayout>? =
        null

    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    private var ridingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    private var parkingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    /**
     * Highlighted vehicle marker. Apart from being cleared, it is only assigned in
     * onAvailableVehicleMarkerClicked, so its tag is always an AvailableVehicle.
     */
    private var selectedMarker: Marker? = null

    /**
     * Pickup markers of a reserved or parked rental, kept so the FAB and sheet callbacks can zoom
     * to them and removeCurrentRental can remove them.
     */
    private var reservedMarker: Marker? = null

    private var parkingMarker: Marker? = null

    private var fragmentMapView: View? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Null until onMapReady; every access uses a safe call, so earlier calls do nothing.
     */
    private var map: GoogleMap? = null

    /**
     * Animation state of the find-me button, checked so that a show or hide animation is not
     * started while the button is already in that state.
     */
    private var findMeButtonState = ViewUtils.HideAnimationState.Visible

    /**
     * One inflated checklist row per end-rental condition, in the same order as the checklist
     * layout's children.
     */
    private val endRentalConditionsViewList = ArrayList<View>()

    /**
     * Vehicle id to marker, filled by addMarkerToMap and emptied by every clearMap, so a scanned
     * vehicle's marker can be looked up directly.
     */
    private val vehicleMarkers = mutableMapOf<String, Marker>()

    // Vehicles are only shown from zoom level 9 on
    private val isMapOnVehicleZoom: Boolean
        get() {
            // A missing map or camera position counts as not being at vehicle zoom. Example: zoom
            // 8.5 shows city markers, while zoom 9 or 12 loads vehicles.
            val zoom = map?.cameraPosition?.zoom ?: return false
            return zoom >= CITY_ZOOM_LEVEL
        }

    /**
     * Each runnable is built with this fragment and posted on the inherited handler; the start and
     * stop helpers post and remove them.
     */
    private val syncDataRunnable: Runnable = SyncDataRunnable(this)

    private val updateRemainingTimeRunnable: Runnable = RemainingTimeRunnable(this)

    private val updateElapsedTimeRunnable: Runnable = ElapsedTimeRunnable(this)

    /**
     * Posts one sync after the given delay. Callers pass 0 after a rental changes to sync at once,
     * and the default interval otherwise.
     */
    internal fun startSyncDataRunnable(interval: Long = SYNC_DATA_INTERVAL) {
        handler.postDelayed(syncDataRunnable, interval)
    }

    internal fun stopSyncDataRunnable() {
        handler.removeCallbacks(syncDataRunnable)
    }

    internal fun updateRemainingTimeView() {
        // Seconds from now until reservedUntil, negative once the reservation has expired.
        // Example: reservedUntil 90 s ahead gives 90.
        val remainingTime = Seconds.secondsBetween(DateTime.now(), currentRental?.reservedUntil).seconds
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_reserved_remaining_time_textView).text = context?.formatDuration(remainingTime)
    }

    internal fun updateElapsedTimeViews() {
        // Seconds since the first riding start; the same value fills both the riding and the
        // parking sheet.
        val elapsedTime = Seconds.secondsBetween(currentRental?.firstRidingAt, DateTime.now()).seconds
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_riding_elapsed_time_textView).text = context?.formatDuration(elapsedTime)
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_parking_elapsed_time_textView).text = context?.formatDuration(elapsedTime)
    }

    /**
     * Restores the unselected look of the highlighted marker and clears selectedMarker. Callers
     * pass false where the sheet is already hidden or is about to be refilled. With true, the
     * vehicle sheet is hidden, and without a rental the find-me button is hidden too.
     */
    private fun deselectMarker(closeVehicleBottomSheet: Boolean = true) {
        if (selectedMarker != null) {
            if (closeVehicleBottomSheet) {
                vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

                if (currentRental == null) {
                    setFindMeButtonVisible(false)
                }
            }

            // Errors from the marker calls are ignored, so selectedMarker is still cleared below.
            try {
                selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_unselected))
                selectedMarker?.zIndex = Z_INDEX_NORMAL
                selectedMarker?.setAnchor(MARKER_ANCHOR_X, MARKER_ANCHOR_Y)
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
        // Returns early while the state reports visible. Showing is set before the animation, and
        // Visible is set as soon as the animation starts rather than when it ends.
        if (findMeButtonState.isVisible()) return

        findMeButtonState = ViewUtils.HideAnimationState.Showing
        requireView().findViewById<MaterialLoadingButton>(R.id.map_find_me_button)?.animate()?.translationY(0f)?.setDuration(FIND_ME_ANIMATION_DURATION)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                findMeButtonState = ViewUtils.HideAnimationState.Visible
            }
        })
    }

    internal fun hideFindMeButton(onCompletion: (() -> Unit)? = null) {
        // Slides the button up by its own height. Hidden is set, and onCompletion runs, only when
        // the animation ends, so work that must follow the hide belongs in onCompletion.
        if (findMeButtonState.isHidden()) return

        findMeButtonState = ViewUtils.HideAnimationState.Hiding
        requireView().findViewById<MaterialLoadingButton>(R.id.map_find_me_button)?.let {
            it.animate().translationY(-it.height.toFloat()).setDuration(FIND_ME_ANIMATION_DURATION).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    try {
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
        // The loading flags of the two reserve buttons double as the "reservation in flight" state
        // that blocks marker taps, map clicks and sheet dragging.
        return requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).loading ||
                requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).loading
    }

    /**
     * Both reserve buttons get the flag because updateBottomSheetAvailableVehicle shows at most
     * one of them; quickstart is disabled so no second request can start.
     */
    private fun setReserving(reserving: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).loading = reserving
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).loading = reserving
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).isEnabled = !reserving
    }

    private fun isQuickstarting(): Boolean {
        return requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).loading
    }

    /**
     * Mirror of setReserving: quickstart shows progress while both reserve buttons are disabled.
     */
    private fun setQuickstarting(quickstarting: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).isEnabled = !quickstarting
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).isEnabled = !quickstarting
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).loading = quickstarting
    }

    /**
     * Touches only the reserve buttons; callers set the quickstart button separately.
     */
    private fun setReserveEnable(enable: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).isEnabled = enable
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).isEnabled = enable
    }

    /**
     * Dispatches on the marker tag. Returning true consumes the event, so the map neither moves
     * the camera nor opens an info window by itself.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        when (val tag = marker.tag) {
            is AvailableVehicle -> onAvailableVehicleMarkerClicked(tag, marker)
            is City -> onCityMarkerClicked(tag)
        }

        return true
    }

    private fun onCityMarkerClicked(city: City) {
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(city.latLngBounds(), MAP_CITY_PADDING))
    }

    private fun onAvailableVehicleMarkerClicked(availableVehicle: AvailableVehicle, marker: Marker): Boolean {
        // The local copy lets the null check smart-cast. A tap selects a vehicle only when there
        // is no rental and no reservation request is running.
        val currentRental = this.currentRental
        if (currentRental == null && !isReserving()) {
            var firstSelection = false
            // Read before deselectMarker clears selectedMarker; firstSelection decides whether to
            // zoom, and lastSelectedVehicle decides whether analytics fire.
            val lastSelectedVehicle = selectedMarker?.tag as AvailableVehicle?
            if (selectedMarker == null) {
                firstSelection = true
            }

            deselectMarker(false)

            // Analytics fire only when the tapped vehicle differs from the previous selection, so
            // tapping the same marker again is not counted twice.
            if (availableVehicle != lastSelectedVehicle) {
                val customer: Customer? = loadCustomer()
                var values = availableVehicle.createAnalyticsMap()
                if (customer != null) {
                    values += customer.createCustomerCreditAnalyticsMap()
                }
                createAnalyticsEventWithPositionIfPresent(values, AnalyticsEvent.VehicleSelected, availableVehicle.latLng())
            }

            updateBottomSheetAvailableVehicle(availableVehicle)
            // The find-me button appears only for an active customer and a vehicle whose possible
            // actions include find-me.
            setFindMeButtonVisible(isCustomerActive() && availableVehicle.possibleActions.findMe)

            selectedMarker = marker

            // Only the first selection zooms here; switching vehicles while the sheet stays
            // expanded leaves the camera where it is.
            if (firstSelection) {
                zoomToMyLocationAndMarker(marker)
            }

            selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected))
            selectedMarker?.zIndex = Z_INDEX_SELECTED
            selectedMarker?.setAnchor(MARKER_ANCHOR_X, MARKER_ANCHOR_Y)

            updateButtons()

            vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            // onMarkerClick ignores this return value and always returns true itself.
            return false
        } else {
            // During a reservation or parking, tapping a vehicle offers walking directions to the
            // rental's vehicle instead of selecting another.
            if (currentRental?.status == CurrentRentalStatus.RESERVED || currentRental?.status == CurrentRentalStatus.PARKING) {
                // The alert setup receives the fragment and the rental, so its buttons can act on
                // the rental's vehicle.
                requireActivity().alert(getString(R.string.map_navigate_scooter_message), getString(R.string.map_navigate_scooter_title),
                        VehicleMarkerAlertSetup(this, currentRental)).show()
            }
        }

        return true
    }

    /**
     * Fills the vehicle sheet and picks the buttons from possibleActions. The highlighted reserve
     * button appears only when reserve is the sole action; next to quickstart, the secondary
     * reserve button is used. Example: quickStart true and reserve false shows quickstart alone,
     * and both false shows no action button.
     */
    private fun updateBottomSheetAvailableVehicle(vehicle: AvailableVehicle) {
        requireView().findViewById<TextView>(R.id.bottom_sheet_vehicle_license_plate_textView)
            .text = vehicle.licensePlate
        requireView().findViewById<TextViewCompatTint>(R.id.bottom_sheet_vehicle_soc_textView)
            .text = getString(R.string.general_fuel_level_format, vehicle.stateOfCharge)

        // The image is loaded only when a URL exists; Glide.with(this) ties the request to this
        // fragment's lifecycle.
        val imageUrl = vehicle.imageUrl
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
        // Runs on an Anko background thread, and the base map is copied, so the caller's map is
        // not modified. Example: a position of 52.1, 8.2 adds latitude 52.1 and longitude 8.2 to
        // the event data.
        doAsync {
            // Add the vehicle position to the event data if there is one
            val extraData = baseMap.toMutableMap()
            if (vehiclePosition != null) {
                extraData["latitude"] = vehiclePosition.latitude
                extraData["longitude"] = vehiclePosition.longitude
            }
            // With a position, the event goes to AnalyticsWithPositionTask together with the async
            // context; without one, it is tracked directly.
            if (vehiclePosition != null) AnalyticsWithPositionTask(this@MapFragment, analyticsEvent, extraData, vehiclePosition)(this) else trackAnalyticsEvent(analyticsEvent, extraData)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Also kept in fragmentMapView; later code reaches child views through requireView().
        fragmentMapView = inflater.inflate(R.layout.fragment_map, container, false)
        return fragmentMapView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Forward the lifecycle call to the map view
        requireView().findViewById<MapView>(R.id.main_mapView).onCreate(savedInstanceState)
        // Notifies this fragment once both the layout and the map are ready
        OnMapAndViewReadyListener(requireView().findViewById<MapView>(R.id.main_mapView), this)

        // fusedLocationClient is lateinit and must be set here, before any getMyLocation call. The
        // MapView onCreate forwarding above has to come first, because MapView needs it before it
        // can create the map.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(smasActivity()!!)

        // Specific methods for every bottom sheet to initialize
        initVehicleBottomSheet(view)
        initReservedBottomSheet(view)
        initRidingBottomSheet(view)
        initParkingBottomSheet(view)
        initEndRentalBottomSheet(view)

        // initShadows and initOnClickListeners dereference view!!, which is set once onCreateView
        // has returned.
        initShadows()
        initOnClickListeners()

        // Show the scan button only if configured
        initScanButton()

        // The condition list is still empty at this point, so this only disables the end-rental
        // button.
        resetChecklist()

        val vto = view.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Run once, as soon as the view has been measured
                if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                    // Removing the listener first stops the padding from being reset on every
                    // later layout pass. An offset of -1 gives zero map padding, matching the
                    // hidden vehicle sheet.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    correctMapPaddingForBottomSheet(-1f, view.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle))
                }
            }
        })
        // A second layout listener receives the view and the fragment for work that needs measured
        // sizes.
        view.viewTreeObserver.addOnGlobalLayoutListener(AfterMeasuredLayoutListener(view, this))

    }

    private fun initScanButton() {
        // loadConfiguration supplies the scan settings; moveMyLocationFAB and initFABPosition
        // later read this visibility to place the FAB.
        if (loadConfiguration().scanCode.showButton) {
            requireView().findViewById<MaterialButton>(R.id.map_scan_code_button).visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialButton>(R.id.map_scan_code_button).visibility = View.GONE
        }
    }

    /**
     * Rebuilds the checklist from the current rental. The layout and endRentalConditionsViewList
     * are cleared together, so both hold exactly one row per condition; with no rental, both stay
     * empty.
     */
    private fun initEndRentalConditions() {
        // Remove old views
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist).removeAllViews()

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
                // Each toggle goes through checkEndRentalConditions with the fragment, so the
                // button state can be recomputed from the whole list.
                viewToAdd.findViewById<Switch>(R.id.end_rental_switch)
                    .onCheckedChange { view, checked -> checkEndRentalConditions(this@MapFragment, this, view, checked) }

                endRentalConditionsViewList.add(viewToAdd)
                requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist)
                    .addView(viewToAdd)
            }
        }
    }

    /**
     * Unchecks every switch and disables the end-rental button, so the user has to confirm all
     * conditions again.
     */
    private fun resetChecklist() {
        // get every switch from checklist and reset its value to false
        for (view in endRentalConditionsViewList) {
            val switch = view.findViewById<Switch>(R.id.end_rental_switch)
            switch.isChecked = false
        }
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
                // find returns null when every switch is checked or when the list is empty, and
                // either case enables the button.
                !it.findViewById<Switch>(R.id.end_rental_switch).isChecked
            }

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
        // from() returns the behavior that the layout attaches to the vehicle sheet.
        vehicleBottomSheetBehavior =
            BottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle))
        // Completely hide bottom sheet by default
        vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN


        vehicleBottomSheetBehavior?.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // Dragging is undone while a reserve or quickstart request runs. Reaching hidden drops
            // the selection without hiding again, and reaching expanded zooms to the user and the
            // selected marker.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // If the user tries to collapse a quickstart or reserve...
                if ((isReserving() || isQuickstarting()) && newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Cancel this state here, go straight back to expanded
                    vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    deselectMarker(false)
                }

                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    zoomToMyLocationAndMarker(selectedMarker)
                }
            }

            // The FAB position and the map's bottom padding both follow the sheet's slide offset.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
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

        // The cast expects the layout to attach an UndraggableBottomSheetBehavior to this sheet;
        // user dragging is then switched off, so only code changes its state.
        reservedBottomSheetBehavior = UndraggableBottomSheetBehavior.from(
            requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_reserved)
        ) as UndraggableBottomSheetBehavior<RelativeLayout>
        reservedBottomSheetBehavior?.setAllowUserDragging(false)

        // Initially set the state to HIDDEN.
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        reservedBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Expand --> Center and zoom on reserved car
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        if (reservedMarker != null) {
                            zoomToMyLocationAndMarker(reservedMarker)
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Slide updates apply only without a rental or for a reserved one, so this
                    // sheet does not move the FAB while another rental sheet is in charge.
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

    private fun initEndRentalBottomSheet(view: View?) {
        // skipCollapsed makes a hide go straight from expanded to hidden.
        endRentalBottomSheetBehavior = UndraggableBottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.bottom_sheet_end_rental)) as UndraggableBottomSheetBehavior<ConstraintLayout>

        endRentalBottomSheetBehavior?.skipCollapsed = true
        endRentalBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged( bottomSheet:  View, newState: Int)  =  when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> {

                    // Reaching hidden undoes showEndRentalBottomSheet: the FAB comes back, and
                    // find-me reappears only if the customer is active and the rental allows it.
                    requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).show()

                    val rental = currentRental
                    val isFindMeVisible = isCustomerActive() && rental != null && rental.isFindMeVisible()

                    setFindMeButtonVisible(isFindMeVisible)
                }
                else -> {
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // bottom sheet slides for parking and riding are done properly in their
                // own bottom sheet call backs
            }

        })

        hideEndRentalBottomSheet()
    }

    private fun initRidingBottomSheet(view: View?) {
        ridingBottomSheetBehavior = UndraggableBottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_riding)) as UndraggableBottomSheetBehavior<RelativeLayout>
        ridingBottomSheetBehavior?.setAllowUserDragging(false)

        ridingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        ridingBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Expanding the riding sheet zooms to the user's position, or to the business area
            // without permission, since a riding rental has no marker.
            override fun onStateChanged( bottomSheet:  View, newState: Int)  =  when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {

                    zoomToMyLocationOrBusinessArea()
                }
                else -> {
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val rental = currentRental
                // Same guard as the reserved sheet: applied only without a rental or while riding.
                if (rental != null && rental.status != CurrentRentalStatus.RIDING) return
                val scanCodeView =  requireView().findViewById<View>(R.id.bottom_sheet_riding_back)
                moveMyLocationFAB(slideOffset, view, scanCodeView)
                correctMapPaddingForBottomSheet(slideOffset, requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_riding))

            }

        })
    }

    private fun initParkingBottomSheet(view: View?) {
        parkingBottomSheetBehavior = UndraggableBottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_parking)) as UndraggableBottomSheetBehavior<RelativeLayout>

        parkingBottomSheetBehavior?.setAllowUserDragging(false)

        parkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        parkingBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Expanding zooms to the user and the parked vehicle's marker.
            override fun onStateChanged( bottomSheet:  View, newState: Int)  = when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {

                    zoomToMyLocationAndMarker(parkingMarker)
                }
                else -> {

                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val rental = currentRental
                // Applied only without a rental or while parking.
                if (rental != null && rental.status != CurrentRentalStatus.PARKING) return

                val scanCodeView =  requireView().findViewById<View>(R.id.bottom_sheet_parking_back)
                moveMyLocationFAB(slideOffset, view, scanCodeView)
                correctMapPaddingForBottomSheet(slideOffset, requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_parking))
            }

        })
    }

    /**
     * With location permission, the my-location layer is switched on and the camera fits the
     * user's last location together with the marker, or the location alone for a null marker.
     * Without permission only the marker is shown, and with no marker nothing happens.
     */
    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationAndMarker(marker: Marker?) {
        if (checkPermissions()) {
            map?.isMyLocationEnabled = true
            getMyLocation {
                val points = mutableListOf<LatLng>(LatLng(it.latitude, it.longitude))

                if (marker != null)
                    points.add(marker.position)

                zoomToMarkers(points, MAP_PADDING, MAP_ZOOM_ANIMATION_DURATION_SHORT)
            }
        } else {
            if (marker != null)
                zoomToMarkers(listOf<LatLng>(marker.position), MAP_PADDING, MAP_ZOOM_ANIMATION_DURATION_SHORT)
        }
    }

    /**
     * Without permission, the bounding box of the last drawn business area is used; if none
     * exists, zoomToLatLngBounds returns without moving.
     */
    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationOrBusinessArea() {
        if (checkPermissions()) {
            map?.isMyLocationEnabled = true
            getMyLocation {
                val point1 = LatLng(it.latitude, it.longitude)

                zoomToMarkers(listOf(point1), MAP_PADDING, MAP_ZOOM_ANIMATION_DURATION_SHORT)
            }
        } else {
            zoomToLatLngBounds(mGeoJsonLayer?.boundingBox, MAP_PADDING, MAP_ZOOM_ANIMATION_DURATION_SHORT)
        }
    }

    /**
     * Sets the bottom map padding to (1 + slideOffset) times the sheet height, so the camera fits
     * above the sheet. Example: height 400 and offset -0.5 gives 200, offset -1 (hidden) gives 0,
     * and offset 0 gives 400. A NaN result falls back to the full height.
     */
    private fun correctMapPaddingForBottomSheet(slideOffset: Float, view: View) {
        val offset = -1 * slideOffset
        var topOffset = 1 - offset
        if (topOffset.isNaN()) topOffset = 1.toFloat()

        val entryHeight = topOffset * view.height

        map?.setPadding(0, 0, 0, entryHeight.toInt())
    }

    /**
     * Checks run in order. If location services are off, the settings request opens. If permission
     * is missing, it is requested and this method runs again once granted. Otherwise the camera
     * goes to the reserved, parking or selected marker, in that priority, or to the user alone.
     */
    @SuppressLint("MissingPermission")
    private fun onMyLocationFABClicked() {
        if (!isLocationEnabled()) {
            showLocationSettingsRequest()
            return
        }

        if (checkPermissions()) {

            map?.isMyLocationEnabled = true
            getMyLocation {
                //check if you have active booking
                if (reservedMarker != null)
                    zoomToMyLocationAndMarker(reservedMarker)
                else if (parkingMarker != null) //check if in parking mode
                    zoomToMyLocationAndMarker(parkingMarker)
                else if (selectedMarker != null) //check if you anything selected (eg marker or,a place or something)
                    zoomToMyLocationAndMarker(selectedMarker)
                else {
                    // A single point zooms to at least MAX_ZOOM_LEVEL with the default 500 ms
                    // animation.
                    zoomToMarkers(listOf<LatLng>(LatLng(it.latitude, it.longitude)))
                }

            }
        } else {
            askForLocationPermission(::onMyLocationFABClicked)
        }
    }

    /**
     * Checks the device settings against a default location request; only a failure is handled, by
     * LocationSettingsFailureListener with the activity.
     */
    private fun showLocationSettingsRequest() {
        smasActivity()?.let {
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(LocationRequest.create())
            val client = LocationServices.getSettingsClient(it)
            val task = client.checkLocationSettings(builder.build())
            task.addOnFailureListener(LocationSettingsFailureListener(it))
        }
    }

    /**
     * RxPermissions emits one boolean for both permissions, true only if both are granted. The
     * my-location layer follows that result, and the action runs only when it is true.
     */
    @SuppressLint("MissingPermission")
    private fun askForLocationPermission(onGrantedAction : () -> Unit) {
        smasActivity()?.let {
            RxPermissions(it)
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION).subscribe { granted ->
                        map?.isMyLocationEnabled = granted
                        if (granted) {
                            onGrantedAction.invoke()
                        }

                    }
        }
    }

    /**
     * Both coarse and fine location must be granted; without an activity the answer is false.
     */
    fun checkPermissions(): Boolean {
        smasActivity()?.let {
            return ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(it,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        return false
    }

    /**
     * Places the FAB above the sliding sheet, with entryHeight as (1 + slideOffset) times the
     * passed view's height. With the scan button visible and less than 48 dp of that view showing,
     * the FAB returns to its scan position. Otherwise y is parent height minus entryHeight, FAB
     * height and 16 dp. Example: a parent of 1000 px, entry of 100 px, FAB of 56 px and margin of
     * 32 px give y 812.
     */
    private fun moveMyLocationFAB(slideOffset: Float, view: View?, scanCodeView: View) {
        val offset = -1 * slideOffset
        var topOffset = 1 - offset
        if (topOffset.isNaN()) topOffset = 1.toFloat()

        val entryHeight = topOffset * scanCodeView.height

        val margin = GeneralTools.convertDpToPixel(MY_LOCATION_BUTTON_BOTTOM_MARGIN, activity)
        val code = requireView().findViewById<MaterialButton>(R.id.map_scan_code_button)
        if (code.visibility == View.VISIBLE
                && entryHeight < GeneralTools.convertDpToPixel(48f, activity))
            initFABPosition(view!!)
        else
            requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).y = view!!.height - entryHeight - requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).height - margin
    }

    /**
     * Acts only when the scan button is visible; the FAB is then placed 80 dp plus its own height
     * above the bottom of the given view, clear of the scan button.
     */
    internal fun initFABPosition(view: View) {
        if (this.view!!.findViewById<MaterialButton>(R.id.map_scan_code_button).visibility == View.VISIBLE) {
            val margin = GeneralTools.convertDpToPixel(80f, activity)
            this.view!!.findViewById<FloatingActionButton>(R.id.map_my_location_fab).y =
                    view.height - margin - this.view!!.findViewById<FloatingActionButton>(R.id.map_my_location_fab).height
        }
    }

    /**
     * The end-rental sheet gets TOP_ELEVATION so it covers the other sheets.
     */
    private fun initShadows() {
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_vehicle_imageView), NORMAL_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle_license_plate_layout), LOWER_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_reserved_imageView), NORMAL_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_reserved_license_plate_layout), LOWER_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_parking_imageView), NORMAL_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_parking_license_plate_layout), LOWER_ELEVATION)

        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle), BOTTOM_SHEET_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_parking), BOTTOM_SHEET_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_reserved), BOTTOM_SHEET_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_riding), BOTTOM_SHEET_ELEVATION)
        ViewCompat.setElevation(view!!.findViewById<ConstraintLayout>(R.id.bottom_sheet_end_rental), TOP_ELEVATION)
    }

    /**
     * Both reserve buttons share one handler, and so do the end-rental buttons of the riding and
     * parking sheets.
     */
    private fun initOnClickListeners() {
        view!!.findViewById<FloatingActionButton>(R.id.map_my_location_fab).setOnClickListener { onMyLocationFABClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).setOnClickListener { onFindMeClicked() }
        view!!.findViewById<MaterialButton>(R.id.map_scan_code_button).setOnClickListener { onScanCodeClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_highlight).setOnClickListener { onReserveVehicleClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_reserve_second).setOnClickListener { onReserveVehicleClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).setOnClickListener { onQuickstartClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel).setOnClickListener { onCancelRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).setOnClickListener { onStartRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_end_rental).setOnClickListener { onStartEndRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause).setOnClickListener { onPauseRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_login).setOnClickListener { onLoginClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_register).setOnClickListener { smasActivity()?.onRegisterClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_continue).setOnClickListener { onContinueRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_end_rental).setOnClickListener { onStartEndRentalClicked() }
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button).setOnClickListener { onEndRentalClicked() }
        view!!.findViewById<MaterialButton>(R.id.bottom_sheet_end_rental_error_button).setOnClickListener { onNeedHelpClicked() }
    }

    /**
     * The chosen vehicle comes back through onActivityResult under REQUEST_CODE_SCAN_CODE.
     */
    private fun onScanCodeClicked() {
        startActivityForResult(Intent(smasActivity(), ScanCodeActivity::class.java), REQUEST_CODE_SCAN_CODE)
        smasActivity()?.useSlideUpTransition()
    }

    /**
     * The two branches exclude each other, because one needs no rental and the other needs one;
     * with neither, the click does nothing.
     */
    private fun onFindMeClicked() {
        val selectedMarker = this.selectedMarker
        val _currentRental = this.currentRental

        if (_currentRental == null && selectedMarker != null && isCustomerActive()) {
            // case if customer has selected a marker without having a rental
            sendFindMe(selectedMarker.tag as AvailableVehicle)
        }

        if (_currentRental != null && _currentRental.isFindMeVisible()) {
            // case if customer is riding shown by the bottom sheet
            sendFindMe(_currentRental.vehicle as BasicVehicle)
        }

    }

    /**
     * Shows progress during the request. On success, the button stays disabled, the time is stored
     * under LAST_FIND_ME_EXECUTED_KEY, and enableFindMeButtonBasedOnTiming decides when the button
     * returns. The analytics position is the current position for an AvailableVehicle and the
     * pickup position of a RentalVehicle otherwise.
     */
    private fun sendFindMe(vehicle: BasicVehicle) {
        view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading = true
        smasActivity()?.let { activity ->
            activity.sendFindMeAction(vehicle.id, {
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading = false
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = false

                securePreferences()?.edit()?.putString(LAST_FIND_ME_EXECUTED_KEY,
                        gson()?.toJson(DateTime.now()))?.commit()

                enableFindMeButtonBasedOnTiming()
                createAnalyticsEventWithPositionIfPresent(vehicle.createBasicAnalyticsMap(),
                        AnalyticsEvent.VehicleFindMeExecuted,
                        if (vehicle is AvailableVehicle) vehicle.currentPosition.latLng()
                        else (vehicle as RentalVehicle).pickUpPosition.latLng())
            }, {
                // On failure only the loading flag is cleared; the enabled state is left as it
                // was.
                onError(it)
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading = false
            })
        }
    }

    /**
     * False when loadCustomer returns null or the customer is not active.
     */
    private fun isCustomerActive(): Boolean {
        val customer = loadCustomer()
        return customer != null && customer.isActive
    }

    /**
     * Enables the find me button again only when the waiting time since the last
     * find me action has passed.
     */
    internal fun enableFindMeButtonBasedOnTiming() {
        // The key is the same one sendFindMe writes. The first disables the button and checks again
        // a second later; the second enables it.
        runMethodsForTimings(LAST_FIND_ME_EXECUTED_KEY, FIND_ME_DISABLED_DURATION,
                FindMeButtonUpdater(this),
                {
                    // Not re-enabled while a find-me request is still loading.
                    if (!view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading)
                        view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = true
                })
    }

    /**
     * The selector index follows the list order: 0 starts the tutorial, 1 opens the FAQ, and 2
     * starts a support call.
     */
    internal fun onNeedHelpClicked() {
        requireActivity().selector(
                getString(R.string.change_rental_status_failed_help_action),
                listOf(
                        getString(R.string.help_tutorial_action),
                        getString(R.string.help_faq_action),
                        getString(R.string.help_call_support_action))) { _, i ->
            when (i) {
                0 -> startTutorial()
                1 -> smasActivity()?.startFAQ()
                2 -> smasActivity()?.startCallSupport()
            }
        }
    }

    private fun onContinueRentalClicked() {
        if (currentRental == null) return
        loadingContinueRental(true)
        // Switches a parked rental back to riding; onCurrentRentalLoaded then swaps the parking
        // sheet for the riding sheet.
        smasActivity()?.let { activity ->
            activity.patchCurrentRental(PatchRentalData(CurrentRentalStatus.RIDING), {
                onCurrentRentalLoaded(it)
                loadingContinueRental(false)
                trackAnalyticsEvent(AnalyticsEvent.RentalRiding)
            }, {
                onError(it)
                loadingContinueRental(false)
            })
        }
    }

    private fun onPauseRentalClicked() {
        if (currentRental == null) {
            return
        }

        loadingPauseRental(true)
        smasActivity()?.let {

            // Errors are handled in order: a device timeout becomes a localized SMASError first,
            // other SMASErrors show the problem dialog, and anything else goes to onError.
            it.patchCurrentRental(
                    patchRentalData = PatchRentalData(CurrentRentalStatus.PARKING),
                    onNext = { rental ->
                        onCurrentRentalLoaded(rental)
                        loadingPauseRental(false)

                        trackAnalyticsEvent(AnalyticsEvent.RentalParked)
                    },
                    onError = {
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
                        loadingPauseRental(false)
                    }
            )
        }
    }

    /**
     * finishingProblemsRaw takes precedence over parkingProblemsRaw. Each list shows a dialog with
     * translated lines under its own title, and an error with neither list falls back to a toast
     * of its message. Example: parking problems ["seat_open"] give one seat-open line under the
     * parking title.
     */
    private fun showChangeRentalStatusError(error: SMASError) {

        when {
            error.finishingProblemsRaw?.isNotEmpty() == true -> {
                val changeRentalStatusProblems = getChangeRentalStatusProblems(error.finishingProblemsRaw)
                smasActivity()?.let {
                    it.alert(
                            changeRentalStatusProblems,
                            getString(R.string.change_rental_status_problem_dialog_title_end_rental),
                            ChangeRentalStatusErrorLambda(this@MapFragment)
                    ).show()
                }
            }
            error.parkingProblemsRaw?.isNotEmpty() == true -> {
                val changeRentalStatusProblems = getChangeRentalStatusProblems(error.parkingProblemsRaw)
                smasActivity()?.let {
                    it.alert(
                            changeRentalStatusProblems,
                            getString(R.string.change_rental_status_problem_dialog_title_parking),
                            ChangeRentalStatusParkingErrorLambda(this@MapFragment)
                    ).show()
                }
            }
            else -> {
                smasActivity()?.let {
                    Toast.makeText(it, error.message.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * One translated line per problem, joined with newlines; an empty list yields an empty string.
     */
    private fun getChangeRentalStatusProblems(changeRentalStatusProblems: List<String>): String {
        return changeRentalStatusProblems.joinToString("\n") { getStringForChangeRentalProblem(it) }
    }

    /**
     * Raw codes are compared with the lowercased enum names; for example, "top_case_open" matches
     * TOP_CASE_OPEN. Unknown codes are shown as they arrived.
     */
    private fun getStringForChangeRentalProblem(changeRentalProblem: String): String {
        var problemString = changeRentalProblem
        when (changeRentalProblem) {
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
     * During a pause request, the pause button shows progress and end-rental is disabled; the next
     * two helpers follow the same pattern for continue and for ending from the riding sheet.
     */
    private fun loadingPauseRental(loading: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause).loading = loading

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_end_rental).isEnabled = !loading
    }

    private fun loadingContinueRental(loading: Boolean) {
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_continue).loading = loading

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_parking_button_end_rental).isEnabled = !loading
    }

    private fun loadingRidingEndRental(loading: Boolean) {

        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_pause).isEnabled = !loading
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_riding_button_end_rental).loading = loading
    }

    /**
     * Locks the checklist switches while the finish request runs, so the confirmed state cannot
     * change meanwhile.
     */
    private fun enableEndRentalChecklist(enable: Boolean) {

        endRentalConditionsViewList.forEach {
            it.findViewById<Switch>(R.id.end_rental_switch).isEnabled = enable
        }
    }

    /**
     * hasLogin decides between the reserve and quickstart row and the login and register row.
     */
    private fun updateButtons() {
        if (hasLogin()) {
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_logged_in).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_anonymous).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_logged_in).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_vehicle_buttons_anonymous).visibility = View.VISIBLE
        }
    }

    /**
     * Narrows the base class's activity to MapActivity; a null activity stays null, and every
     * smasActivity()?. call then does nothing.
     */
    override fun smasActivity(): MapActivity? {
        return super.smasActivity() as MapActivity?
    }

    private fun onLoginClicked() {
        smasActivity()?.openLoginActivity()
    }

    /**
     * With an empty checklist, the rental is finished at once from the riding or parking sheet.
     * Otherwise the checklist sheet opens, and the finish request waits for onEndRentalClicked.
     */
    private fun onStartEndRentalClicked() {
        val rental = currentRental ?: return

        if (rental.endRentalChecklist.isEmpty()) {
            // no checklist to confirm, so finish the rental right away
            loadingRidingEndRental(true)

            smasActivity()?.let {
                it.finishCurrentRental(FinishRentalData(FinishedRentalStatus.SUCCESSFUL),
                        {
                            loadingRidingEndRental(false)
                            onRentalFinished(it)
                            sendRentalEndedSuccessfullyEventFor(it)
                            fetchAndUpdateAnalyticsCustomerData()
                        },
                        {
                            // Same error order as pausing: timeout first, then SMASError problems,
                            // then the generic handler.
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
            // The checklist is rebuilt before the reset, so resetChecklist disables the end-rental
            // button until every new switch is checked.
            initEndRentalConditions()
            trackAnalyticsEvent(AnalyticsEvent.RentalEndChecklist)

            resetChecklist()
            showEndRentalBottomSheet()
        }
    }

    /**
     * The FAB and find-me button are hidden while the sheet covers the map; the sheet's hidden
     * callback restores them.
     */
    private fun showEndRentalBottomSheet() {
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout).visibility = View.INVISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).hide()
        setFindMeButtonVisible(false)
        endRentalBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The checklist is locked during the request and unlocked on both outcomes. SMASErrors are
     * shown inside the sheet's error area, and other errors go to onError.
     */
    private fun onEndRentalClicked() {
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout)
            .visibility = View.INVISIBLE
        enableEndRentalChecklist(false)
        trackAnalyticsEvent(AnalyticsEvent.RentalEndRequested)
        setLoadingEndRental(true)
        val activity = smasActivity() ?: return
        activity.finishCurrentRental(FinishRentalData(FinishedRentalStatus.SUCCESSFUL), {
            enableEndRentalChecklist(true)
            onRentalFinished(it)
            setLoadingEndRental(false)
            smasActivity()?.setMenuItemTutorialVisible(false)
            sendRentalEndedSuccessfullyEventFor(it)
            fetchAndUpdateAnalyticsCustomerData()
        }, {
            enableEndRentalChecklist(true)
            when (it) {
                is SMASError -> showChangeRentalStatusFinishProblems(it)
                else -> onError(it)
            }
            setLoadingEndRental(false)
        })
    }

    /**
     * Distance and both durations are always part of the event; the map is mutable so the price
     * step can add to it.
     */
    private fun sendRentalEndedSuccessfullyEventFor(rentalFinished: FinishedRental) {
        val rentalEndedProperties = mutableMapOf<String, Any>(
            EventProperty.RentalDrivenDistance.key to rentalFinished.drivenDistance,
            EventProperty.RentalParkingDuration.key to rentalFinished.previousTotalParkingDuration,
            EventProperty.RentalRidingDuration.key to rentalFinished.previousTotalRidingDuration,
        )
        // Prices are only added when both are known
        KotlinTools.safeLet(
            rentalFinished.price?.totalPrice,
            rentalFinished.price?.actualPrice,
            RentalEndedEventLambda(rentalEndedProperties)
        )
        trackAnalyticsEvent(AnalyticsEvent.RentalEndedSuccessfully, rentalEndedProperties)
    }

    /**
     * With problem codes, the checklist is reset so the user confirms again after dealing with
     * them; without codes, the server message is shown.
     */
    private fun showChangeRentalStatusFinishProblems(error: SMASError) {
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_error_layout).visibility =
            View.VISIBLE
        val errorList = error.finishingProblemsRaw
        if (errorList.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.bottom_sheet_end_rental_error_text).text =
                error.message
        } else {
            resetChecklist()
            requireView().findViewById<TextView>(R.id.bottom_sheet_end_rental_error_text).text =
                getChangeRentalStatusProblems(errorList)
        }
    }

    /**
     * Dragging is blocked while the finish request runs; onBackPressed checks the same loading
     * flag before hiding the sheet.
     */
    private fun setLoadingEndRental(loading: Boolean) {
        endRentalBottomSheetBehavior?.setAllowUserDragging(!loading)
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_end_rental_button)
            .loading = loading
    }

    /**
     * The sheet is hidden and the timer stopped, then the rental is forgotten, and a sync is
     * posted with no delay. Example: 600 s of parking and 1200 s of riding are formatted as 1800 s
     * for the summary.
     */
    private fun onRentalFinished(rentalData: FinishedRental) {
        hideEndRentalBottomSheet()
        stopUpdateElapsedTimeRunner()
        removeCurrentRental()
        startSyncDataRunnable(0)

        val formattedDuration = smasActivity()?.formatDuration(
            rentalData.previousTotalParkingDuration + rentalData.previousTotalRidingDuration
        )
        if (formattedDuration != null) {
            showFinishRentalData(formattedDuration, rentalData, SNACKBAR_DURATION_LONG)
        }
    }

    /**
     * The reserved rental is captured before the request, so analytics use its vehicle and pickup
     * position.
     */
    private fun onStartRentalClicked() {
        currentRental?.let {
            val currentRental = it
            loadingStartRental(true)
            val activity = smasActivity() ?: return
            activity.patchCurrentRental(PatchRentalData(CurrentRentalStatus.RIDING), {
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
            .loading = loading
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel).isEnabled =
            !loading
    }

    /**
     * Starts the tutorial only when the activity reports it as unseen, then shows the returned
     * rental.
     */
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
     * Hides the progress bar and the snackbar action spinner before the base class reports the
     * error, so neither spinner stays on.
     */
    override fun onError(error: Throwable) {
        hideProgressBar()
        setSnackBarActionLoading(false)
        super.onError(error)
    }

    /**
     * Cancelling is a finish request with status CANCELED. Start is disabled while cancel loads,
     * and both outcomes restore the two buttons.
     */
    private fun onCancelRentalClicked() {
        if (currentRental == null)
            return
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
            false
        requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
            .loading = true
        val activity = smasActivity() ?: return
        activity.finishCurrentRental(FinishRentalData(FinishedRentalStatus.CANCELED), {
            onCurrentRentalCancelled()
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
                true
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
                .loading = false
            trackAnalyticsEvent(AnalyticsEvent.RentalCanceled)
            fetchAndUpdateAnalyticsCustomerData()
        }, {
            onError(it)
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_start).isEnabled =
                true
            requireView().findViewById<MaterialLoadingButton>(R.id.bottom_sheet_reserved_button_cancel)
                .loading = false
        })
    }

    /**
     * Same cleanup as finishing, but it stops the reservation countdown instead of the
     * elapsed-time timer.
     */
    private fun onCurrentRentalCancelled() {
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        stopUpdateRemainingTimeRunner()
        removeCurrentRental()
        startSyncDataRunnable(0)
    }

    /**
     * The markers may already be gone after a map.clear(), so removal errors are ignored. The
     * notification is removed, and currentRental is cleared last.
     */
    private fun removeCurrentRental() {
        setFindMeButtonVisible(false)
        smasActivity()?.setMenuItemTutorialVisible(false)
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

        currentRental = null
    }

    /**
     * Acts only when the selected marker carries a vehicle.
     */
    private fun onQuickstartClicked() {
        selectedMarker?.let {
            when (it.tag) {
                is AvailableVehicle -> {
                    val selectedVehicle = it.tag as AvailableVehicle
                    executeQuickstart(selectedVehicle)
                }
            }
        }
    }

    private fun executeQuickstart(selectedVehicle: AvailableVehicle) {
        // Syncing is paused during the quickstart request; both callbacks restart it.
        stopSyncDataRunnable()
        val postRentalData = PostRentalData(selectedVehicle.id)
        setQuickstarting(true)
        val activity = smasActivity() ?: return
        activity.postQuickstartRental(postRentalData, {
            // Assigned before onCurrentRentalStarted, so startTutorial, which reads currentRental,
            // sees the new rental.
            currentRental = it
            onCurrentRentalStarted(it)
            startSyncDataRunnable()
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
            // A suspended customer is fetched again, so onCustomerLoaded can show the suspension
            // banner and disable the buttons.
            if (it is SMASError && it.errorCode == ErrorCode.CustomerIsSuspended.value) {
                fetchCurrentCustomer()
            }
            setQuickstarting(false)
            startSyncDataRunnable(0)
        })
    }

    private fun onReserveVehicleClicked() {
        selectedMarker?.let {
            when (it.tag) {
                is AvailableVehicle -> {
                    val selectedVehicle = it.tag as AvailableVehicle
                    reserveVehicle(selectedVehicle)
                }
            }
        }
    }

    private fun reserveVehicle(selectedVehicle: AvailableVehicle)
    {
        // Sync is paused while the reservation request runs. The error branch restarts it with
        // zero delay, the success branch once the rental is shown.
        stopSyncDataRunnable()
        val postRentalData = PostRentalData(selectedVehicle.id)
        setReserving(true)
        smasActivity()?.let { activity ->
            activity.postRental(
                    postRentalData,
                    { currentRental ->
                        setReserving(false)
                        // Loading is cleared first; onCurrentRentalLoaded then deselects the
                        // marker, hides the vehicle sheet and opens the reserved sheet.
                        onCurrentRentalLoaded(currentRental)
                        startSyncDataRunnable()
                        loadCustomer()?.let { customer ->
                            createAnalyticsEventWithPositionIfPresent(
                                    selectedVehicle.createAnalyticsMap() + customer.createCustomerCreditAnalyticsMap(),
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
                        if (throwable is SMASError && throwable.errorCode == ErrorCode.CustomerIsSuspended.value) fetchCurrentCustomer()
                        setReserving(false)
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
        // updateButtons runs first, so the vehicle sheet matches a login made elsewhere. With a
        // cached customer, onCustomerLoaded restarts syncing; otherwise the sync is posted
        // directly.
        super.onResume()
        updateButtons()
        // MapView needs every lifecycle call forwarded; onStart, onStop, onPause, onLowMemory and
        // onDestroy below do the same.
        requireView().findViewById<MapView>(R.id.main_mapView).onResume()
        smasActivity()?.setMenuItemTutorialVisible(false)
        enableFindMeButtonBasedOnTiming()
        val customer = loadCustomer()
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

    /**
     * Stops the sync runnable and both timers in addition to whatever the base class stops.
     */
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
        // view may already be null at this stage, hence the safe calls.
        view?.findViewById<MapView>(R.id.main_mapView)?.onDestroy()
    }

    /**
     * removeCallbacks does nothing when the runnable is not posted; errors are ignored.
     */
    private fun stopUpdateRemainingTimeRunner()
    {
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
        // The old selection and all markers are dropped before the new state is drawn. A null
        // rental means there is none, so a sync is posted at once.
        this.currentRental = currentRental
        deselectMarker(true)
        clearMap()
        currentRental?.let {
            showCurrentRental(it, initial)
        } ?: startSyncDataRunnable(0L)
    }

    /**
     * Only device-communication timeouts are rewritten, keeping the code and replacing the message
     * with a localized one. Any other error gives null, so callers fall back to the original.
     */
    private fun transformTimeoutError(error: Throwable): SMASError?
    {
        return if (error is SMASError && error.errorCode == ErrorCode.DeviceCommunicationTimeout.value)
        {
            val newMessage = getString(R.string.change_rental_status_problem_device_connection_failed_message)
            SMASError(error.errorCode, newMessage)
        }
        else null
    }

    /**
     * Common steps run for every status, then one sheet per status: reserved shows a marker and a
     * countdown, riding shows a pause option, and parking shows a marker and elapsed time. Other
     * statuses get only the common steps.
     */
    private fun showCurrentRental(currentRental: CurrentRental, initial: Boolean = false)
    {
        considerShowTutorialIfPresent(currentRental)
        setFindMeButtonVisible(isCustomerActive() && currentRental.isFindMeVisible())
        hideProgressBar()
        // The countdown is stopped for every status and restarted only by showReservedRental.
        stopUpdateRemainingTimeRunner()
        startElapsedTimeUpdater()
        showCurrentRentalNotification(currentRental)

        reservedMarker = null
        parkingMarker = null

        updateImageViews(currentRental)
        loadAndShowBusinessArea(currentRental.city)

        // The argument action is acted on only when initial is true, that is, on the first rental
        // load.
        val action = arguments?.getString(EXTRA_ACTION)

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

    /**
     * The sheets are switched before the marker is added; clearMap runs just before
     * addPickupPositionMarker because it wipes every marker on the map.
     */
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

        // Cleared first for the same reason: clearMap removes every marker, including a freshly
        // added one.
        clearMap()
        reservedMarker = addPickupPositionMarker(currentRental)
        // Filled once right away, since the periodic update runs only after its interval.
        updateRemainingTimeView()
        startRemainingTimeUpdater()
        reservedBottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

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

    /**
     * The tutorial menu item is visible exactly when the rental has tutorial pages.
     */
    private fun considerShowTutorialIfPresent(currentRental: CurrentRental)
    {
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

        // The pause button shows only when the rental allows parking.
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

    /**
     * Both the reserved and the parking images are loaded, so either sheet is ready for whichever
     * status comes next.
     */
    private fun updateImageViews(currentRental: CurrentRental)
    {
        val imageUrl = currentRental.vehicle.imageUrl

        if (imageUrl != null)
        {
            Glide.with(this).load(imageUrl).into(requireView().findViewById<AppCompatImageView>(R.id.bottom_sheet_reserved_imageView))
            Glide.with(this).load(imageUrl).into(requireView().findViewById<AppCompatImageView>(R.id.bottom_sheet_parking_imageView))
        }

    }

    /**
     * Reserved and parking rentals get their own icons, and other statuses get the map's default
     * icon. Returns null while the map is not ready.
     */
    private fun addPickupPositionMarker(currentRental: CurrentRental): Marker?
    {
        val vehicle = currentRental.vehicle

        val markerOptions = MarkerOptions()
            .position(LatLng(vehicle.pickUpPosition.latitude, vehicle.pickUpPosition.longitude))
            .title(vehicle.formattedName)
            .zIndex(Z_INDEX_SELECTED)
            .anchor(MARKER_ANCHOR_X, MARKER_ANCHOR_Y)
        if (currentRental.status == CurrentRentalStatus.RESERVED)
        {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_reserved))
        }
        else if (currentRental.status == CurrentRentalStatus.PARKING)
        {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_parking))
        }

        return map?.addMarker(markerOptions)
    }

    //
    // Update time Methods
    //

    fun startRemainingTimeUpdater()
    {
        // The first update runs after Constants.REMAINING_TIME_UPDATE_INTERVAL.
        handler.postDelayed(updateRemainingTimeRunnable, Constants.REMAINING_TIME_UPDATE_INTERVAL)
    }

    fun startElapsedTimeUpdater()
    {
        // The first elapsed-time tick runs after 500 ms.
        handler.postDelayed(updateElapsedTimeRunnable, 500L)
    }

    //
    // Fetch available vehicles
    //

    private fun fetchAvailableVehicles(initial: Boolean = false)
    {
        // All sheets and the selection are hidden before the request, and the progress bar appears
        // only on the initial load; the request covers the currently visible map bounds.
        hideRentalViewsAndDeselectMarker()

        if (initial)
        {
            showProgressBar()
        }

        smasActivity()?.let { activity ->
            activity.fetchAvailableVehicles(
                getCurrentMapBounds().toBoundsString(),
                { onAvailableVehiclesLoaded(it, initial) },
                { onError(it) }
            )
        }
    }

    /**
     * clears the map and the vehicle markers and, if they should be shown,
     * reloads the business areas for the currently visible map bounds
     */
    private fun clearMap() {
        // vehicleMarkers is emptied together with the map, so it never points at removed markers.
        vehicleMarkers.clear()
        map?.clear()
        // Example: at zoom 10 with no rental, the business areas of the cities in view are drawn
        // again; during a rental, none are drawn here.
        if (shouldShowBusinessAreas()) {
            getCurrentMapBounds()?.let { loadAndShowBusinessAreasForCitiesInBounds(it) }
        }
    }

    /**
     * deselects the selected marker, forgets the parking and reserved markers
     * and hides all rental and vehicle bottom sheets, including the end rental bottom sheet
     */
    private fun hideRentalViewsAndDeselectMarker() {
        deselectMarker(true)
        parkingMarker = null
        reservedMarker = null
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        ridingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        parkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        hideEndRentalBottomSheet()
    }

    /**
     * Null before onMapReady.
     */
    private fun getCurrentMapBounds() = map?.projection?.visibleRegion?.latLngBounds

    /**
     * A potentially intersection of the requested bounds of the map are the bounds of one or more business area(s)
     * Loads and displays business areas for intersecting cities
     */
    private fun loadAndShowBusinessAreasForCitiesInBounds(bounds: LatLngBounds) {
        // Only cities whose bounds intersect the given bounds are loaded, each through the cache
        // check in loadBusinessArea.
        cityList()?.filter {
            it.latLngBounds().intersects(
                bounds
            )
        }
            ?.forEach(::loadAndShowBusinessArea)
    }

    /**
     * Example: zoom 8 with a selected marker and no rental gives true, while any rental gives
     * false.
     */
    private fun shouldShowBusinessAreas() = (isMapOnVehicleZoom || selectedMarker != null) && currentRental == null

    private fun loadAndShowBusinessArea(city: City) = loadBusinessArea(city, ::addBusinessAreaToMap)

    /**
     * request code 3: after returning from the location settings, triggers the my location action with a delay
     * request code 4: selects the marker of the vehicle that was returned in the result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                // The retry of the my-location action is delayed by MY_LOCATION_DELAY, 1000 ms.
                Handler().postDelayed(
                    {
                        onMyLocationFABClicked()
                    }, MY_LOCATION_DELAY
                )
            }
        }
        if (requestCode == REQUEST_CODE_SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The extra holds the vehicle as JSON; a missing extra or a missing Gson instance
                // leaves the selection unchanged.
                data.getStringExtra(AbstractCodeActivity.EXTRA_AVAILABLE_VEHICLE).let {
                    gson()?.fromJson(it, AvailableVehicle::class.java)
                }?.let(::selectMarkerForAvailableVehicle)
            }
        }

    }

    /**
     * select a marker with from an available vehicle, the marker is added to the map if it doesn't exist yet
     *
     * @param availableVehicle the vehicle which should be selected
     */
    private fun selectMarkerForAvailableVehicle(availableVehicle: AvailableVehicle) {
        (vehicleMarkers[availableVehicle.id] ?: {
            // An immediately invoked lambda: a vehicle without a marker is appended to vehicles
            // and drawn. Without a map no marker exists, so nothing is selected.
            vehicles?.add(availableVehicle)
            addMarkerToMap(availableVehicle)
        }()).let {
            if (it != null) {
                onMarkerClick(it)
            }
        }
    }

    /**
     * The cache is used only when the city's area changed before it was fetched. Example: updated
     * 10:00 and fetched 12:00 uses the cache, while updated 13:00 fetches again. A missing holder,
     * or any exception during the comparison, also fetches.
     */
    private fun loadBusinessArea(city: City, onSuccessFunction: (businessArea: String) -> Unit) {
        val holder = loadBusinessArea(city.id)
        try {
            if (holder != null && city.businessAreaUpdatedAt.isBefore(holder.fetchedAt)) {
                onSuccessFunction(holder.businessArea)
            } else {
                fetchBusinessArea(city.id, onSuccessFunction)

            }
        } catch (e: Exception) {
            fetchBusinessArea(city.id, onSuccessFunction)

        }
    }

    /**
     * The result is cached before it is drawn; errors go to onError.
     */
    private fun fetchBusinessArea(cityId: String, onSuccessFunction: (businessArea: String) -> Unit) {
        smasActivity()?.fetchBusinessArea(
            cityId,
            {
                onBusinessAreFetched(cityId, it)
                onSuccessFunction(it)
            },
            ::onError
        )
    }

    /**
     * The key is "ba-" plus the city id, giving one cache entry per city.
     */
    private fun saveBusinessArea(businessAreaHolder: BusinessAreaHolder) = saveObject(
        "ba-" + businessAreaHolder.cityId,
        businessAreaHolder
    )

    private fun loadBusinessArea(cityId: String) =
        loadObject("ba-" + cityId, BusinessAreaHolder::class.java)

    /**
     * fetchedAt is the device time of receipt, which the next load compares with
     * businessAreaUpdatedAt.
     */
    private fun onBusinessAreFetched(cityId: String, result: String) {
        val fetchedAt = DateTime.now()
        saveBusinessArea(
            BusinessAreaHolder(
                fetchedAt,
                result,
                cityId
            )
        )
    }

    /**
     * Parses the GeoJSON and builds a layer whose default style comes from resources. Each feature
     * gets its own copy, styled from its properties, before the layer is added. Invalid JSON
     * throws from the JSONObject constructor.
     */
    private fun addBusinessAreaToMap(result: String) {
        val geoJSONObject = JSONObject(result)
        mGeoJsonLayer = GeoJsonLayer(map, geoJSONObject)
        mGeoJsonLayer?.let { layer ->
            smasActivity()?.let { activity ->
                val polygonStyle = layer.defaultPolygonStyle
                // Opacities are stored as string resources and parsed to floats.
                polygonStyle?.strokeColor = Tools.getColorWithAlpha(
                    activity.getCol(R.color.business_area_stroke),
                    activity.resources.getString(R.string.business_area_stroke_opacity)
                        .toFloat()
                )
                polygonStyle?.fillColor = Tools.getColorWithAlpha(
                    activity.getCol(R.color.business_area_fill),
                    activity.resources.getString(R.string.business_area_fill_opacity)
                        .toFloat()
                )
                polygonStyle?.strokeWidth =
                    resources.getInteger(R.integer.business_area_stroke_width).toFloat()
                layer.features.forEach {
                    applyStyleToFeaturePolygon(polygonStyle, it)
                }
                layer.addLayerToMap()
            }
        }
    }

    /**
     * The clone is attached before any parsing, so a missing or malformed property throws, is
     * caught, and leaves the remaining fields at their default values. Example: fill "#3366CC"
     * with fill-opacity "0.4" sets that fill colour.
     */
    private fun applyStyleToFeaturePolygon(
        defaultPolygonStyle: GeoJsonPolygonStyle,
        feature: GeoJsonFeature
    ) {
        try {
            val polygonStyle = defaultPolygonStyle.clone()
            feature.polygonStyle = polygonStyle
            polygonStyle.fillColor = Tools.getColorWithAlpha(
                Color.parseColor(feature.getProperty("fill")),
                feature.getProperty("fill-opacity").toFloat()
            )
            polygonStyle.strokeColor = Tools.getColorWithAlpha(
                Color.parseColor(feature.getProperty("stroke")),
                feature.getProperty("stroke-opacity").toFloat()
            )
            polygonStyle.strokeWidth = feature.getProperty("stroke-width").toFloat()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * is called when all available vehicles where loaded,
     * sets the vehicle list and creates the markers for all vehicles,
     * on the initial load the location permissions are requested
     *
     * calls the [startSyncDataRunnable]
     *
     * @param result the [ListData] with all the vehicles
     */
    @SuppressLint("MissingPermission", "CheckResult")
    private fun onAvailableVehiclesLoaded(result: ListData<AvailableVehicle>, initial: Boolean) {
        hideProgressBar()
        clearMap()
        // A copy of the result list, so vehicles added later by selectMarkerForAvailableVehicle do
        // not touch result.data.
        vehicles = ArrayList(result.data)
        result.data.forEach(::addMarkerToMap)
        // Permissions are requested only on the first load; once granted, the camera moves to the
        // user and the nearest vehicle.
        if (initial) {
            smasActivity()?.let { activity ->
                RxPermissions(activity)
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe { granted ->
                        map?.isMyLocationEnabled = granted
                        if (granted) zoomToMyLocationAndNearestMarker()
                    }
            }
        }
        // Schedules the next regular sync after the default interval.
        startSyncDataRunnable()
    }

    /**
     * Adds a [Marker] to the [map] using [AvailableVehicle] data
     *
     * @param vehicle the vehicle on which the marker should be based
     */
    private fun addMarkerToMap(vehicle: AvailableVehicle) =
        map?.addMarker(
            MarkerOptions()
                .position(LatLng(vehicle.latitude, vehicle.longitude))
                .title(vehicle.formattedName)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_unselected))
                .zIndex(Z_INDEX_NORMAL)
                .anchor(MARKER_ANCHOR_X, MARKER_ANCHOR_Y)
        )?.apply {
            // The tag routes taps to onAvailableVehicleMarkerClicked; a repeated vehicle id
            // replaces the earlier entry in vehicleMarkers.
            tag = vehicle
            vehicleMarkers[vehicle.id] = this
        }

    /**
     * requireView() throws once the view is gone, and that case is ignored here and in
     * showProgressBar.
     */
    private fun hideProgressBar() {
        try {
            requireView().findViewById<ProgressBar>(R.id.map_progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
        }
    }

    private fun showProgressBar() {
        try {
            requireView().findViewById<ProgressBar>(R.id.map_progressBar)?.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    /**
     * checks, whether the users location is enabled
     *
     * @return true if location is enabled, false otherwise
     */
    internal fun isLocationEnabled(): Boolean {
        // Either the GPS provider or the network provider counts as enabled.
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        ))
    }

    /**
     * use this method, when you want to zoom the map to specific [LatLng]'s
     *
     * @param latLngList a [List] of [LatLng]'s where map should zoom to
     * @param padding the padding of the whole frame.
     * @param animationDuration the duration of the animation in ms.
     */
    internal fun zoomToMarkers(latLngList: List<LatLng>, padding: Int = MAP_PADDING, animationDuration: Int = MAP_ZOOM_ANIMATION_DURATION) {
        // For one point, the zoom is at least MAX_ZOOM_LEVEL and never lower than the current
        // zoom. Example: zoom 12 becomes 16, and 18 stays 18. Several points are fitted as bounds
        // with padding. LatLngBounds.Builder.build needs at least one point, so an empty list must
        // not be passed.
        if (latLngList.size == 1) {
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLngList[0], max(
                        MAX_ZOOM_LEVEL,
                        map?.cameraPosition?.zoom ?: -1f)
                ), animationDuration, null
            )
        } else {
            zoomToLatLngBounds(
                LatLngBounds.Builder().apply {
                    latLngList.forEach { include(it) }
                }.build(),
                padding,
                animationDuration
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap?) {
        // The full load starts only when no vehicle list has arrived yet.
        if (vehicles == null) {
            loadAllData(true)
        }

        map = googleMap
        map?.setOnMarkerClickListener(this)
        // Map taps and polygon taps both deselect the vehicle, except while a reserve or
        // quickstart request runs.
        map?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(lng: LatLng) {
                if (isReserving() || isQuickstarting()) {
                    return
                } else {
                    deselectMarker()
                }
            }

        })
        map?.setOnPolygonClickListener(object : GoogleMap.OnPolygonClickListener {
            override fun onPolygonClick(polygon: Polygon) {
                if (isReserving() || isQuickstarting()) {
                    return
                } else {
                    deselectMarker()
                }
            }

        })

        // Every camera stop stores the bounds and reloads map data if needed.
        map?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                this@MapFragment.onCameraIdle()
            }

        })

        // The stored or resource bounds are applied without animation, since -1 leads to
        // moveCamera. zoomToLatLngBounds swallows its own errors, so this catch handles unreadable
        // coordinate strings and falls back to a fixed position at zoom 14.
        try {
            zoomToMarkers(
                listOf(readInitialNECoordinates(), readInitialSWCoordinates()), 0, -1
            )
        } catch (ex: Exception) {
            // fall back to a fixed default position
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(50.909481, 8.066045), 14f))
        }
        // All built-in map controls are off; the fragment supplies its own my-location FAB.
        map?.uiSettings?.isCompassEnabled = false;
        map?.uiSettings?.isRotateGesturesEnabled = false;
        map?.uiSettings?.isMapToolbarEnabled = false
        map?.uiSettings?.isTiltGesturesEnabled = false;
        map?.uiSettings?.isZoomControlsEnabled = false;
        map?.uiSettings?.isMyLocationButtonEnabled = false
    }

    /**
     * Saves before loading, so the stored bounds match the last camera stop.
     */
    private fun onCameraIdle() {
        saveMapPosition()
        loadMapDataIfNecessary()
    }

    // true when loading must be skipped: no camera position yet, or a rental is shown or being fetched
    private fun isAllowedToFetchCitiesOrVehicles(): Boolean {
        return map?.cameraPosition == null || currentRental != null || isFetchingRental
    }

    /**
     * At vehicle zoom with a marker selected, nothing is fetched, so the selection survives camera
     * moves. Below vehicle zoom, city markers replace the vehicles.
     */
    internal fun loadMapDataIfNecessary(initial: Boolean = false) {
        if (isAllowedToFetchCitiesOrVehicles()) {
            return
        }

        if (isMapOnVehicleZoom) {
            if (selectedMarker == null) {
                fetchAvailableVehicles(initial)
            }
        } else {
            showCityMarkers()
        }
    }

    /**
     * Cities with an icon URL get their marker once Glide delivers the image to
     * CityMarkerRequestListener, and others get the default city marker right away; all are drawn
     * after clearMap.
     */
    private fun showCityMarkers() {
        hideRentalViewsAndDeselectMarker()
        val map = map ?: return
        hideProgressBar()
        clearMap()
        val glide = Glide.with(this)
        cityList()?.forEach { city ->
            city.iconUrl?.let { iconUrl ->
                glide.load(iconUrl).listener(CityMarkerRequestListener(city, glide, map, this)).submit()
            } ?: run {
                createDefaultCityMarkerOnMap(map, city)
            }
        }
    }

    /**
     * The City tag makes onMarkerClick zoom to that city's bounds.
     */
    internal fun createDefaultCityMarkerOnMap(
        map: GoogleMap,
        city: City
    ) {
        val cityMarker = map.addMarker(
            MarkerOptions().position(
                city.latLng()
            ).anchor(CITY_MARKER_ANCHOR_X, CITY_MARKER_ANCHOR_Y).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.marker_city)
            )
        )
        cityMarker.tag = city
    }

    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationAndNearestMarker() {
        getMyLocation(NearestMarkerLocationFunction(this))
    }

    /**
     * Uses the fused client's last known location; LocationTaskCompleteListener wraps
     * onCompletion.
     */
    @SuppressLint("MissingPermission")
    internal fun getMyLocation(onCompletion: (location: Location) -> Unit) {
        val taskFused = fusedLocationClient.lastLocation

        taskFused.addOnCompleteListener(LocationTaskCompleteListener(onCompletion)
        )
    }

    /**
     * Positive durations animate, while zero or negative durations jump. Camera errors are
     * ignored, such as newLatLngBounds being used before the map has a size.
     */
    private fun zoomToLatLngBounds(latLngBounds: LatLngBounds?, padding: Int, animationDuration: Int) {
        if (latLngBounds == null) {
            return
        }

        try {
            if (animationDuration > 0) {
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(latLngBounds, padding),
                    animationDuration,
                    null
                )
            } else {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(latLngBounds, padding)
                )
            }
        } catch (illegalStateExc: Exception) {
        }
    }

    /**
     * A stored value takes precedence over the resource default, and both use the "lat,lng"
     * format. Example: "1.5,2.5" gives LatLng(1.5, 2.5). A malformed string throws, and onMapReady
     * catches it.
     */
    private fun readInitialSWCoordinates(): LatLng {
        val latLngStrings = getString(R.string.map_viewport_sw).split(",")
        val latLngStringsFromSecPrefs =
            securePreferences()?.getString(LAST_MAP_SW_KEY, null)?.split(",") ?: latLngStrings
        return LatLng(latLngStringsFromSecPrefs[0].toDouble(), latLngStringsFromSecPrefs[1].toDouble())
    }

    private fun readInitialNECoordinates(): LatLng {
        val latLngString = getString(R.string.map_viewport_ne).split(",")
        val latLngStringsFromSecPrefs =
            securePreferences()?.getString(LAST_MAP_NE_KEY, null)?.split(",") ?: latLngString
        return LatLng(latLngStringsFromSecPrefs[0].toDouble(), latLngStringsFromSecPrefs[1].toDouble())
    }

    /**
     * Nothing is stored before the map has a projection; write failures are ignored.
     */
    private fun saveMapPosition() {
        val bounds = map?.projection?.visibleRegion?.latLngBounds ?: return
        try {
            securePreferences()?.edit()
                ?.putString(
                    LAST_MAP_NE_KEY, bounds.northeast.latitude.toString() + "," + bounds.northeast
                        .longitude.toString()
                )
                ?.putString(
                    LAST_MAP_SW_KEY, bounds.southwest.latitude.toString() + "," + bounds.southwest
                        .longitude.toString()
                )
                ?.apply()
        } catch (e: Exception) {
        }
    }

    /**
     * The rental is cleared first, so old markers and the notification go away. With a login, the
     * customer and the rental are requested side by side; without one, map data loads directly.
     */
    internal fun loadAllData(initial: Boolean = false) {
        removeCurrentRental()
        if (hasLogin()) {
            fetchCurrentCustomer(initial)
            fetchCurrentRental(initial)
        } else {
            loadMapDataIfNecessary()
        }
    }

    /**
     * Without an activity nothing is requested; the default handlers are built with this fragment
     * and the initial flag.
     */
    internal fun fetchCurrentCustomer(
        initial: Boolean = false,
        onSuccess: (customer: Customer) -> Unit = CustomerLoadedHandler(this, initial),
        onErr: (error: Throwable) -> Unit = FetchErrorHandler(this)
    ) {
        (smasActivity() ?: return).fetchCurrentCustomer(onSuccess, onErr)
    }

    /**
     * The snackbar action shows progress until the configuration is saved and handed on; on error,
     * onError resets it.
     */
    internal fun loadRegistrationConfiguration(registrationConfiguration: (config: RegistrationConfiguration) -> Unit) {
        setSnackBarActionLoading(true)
        (smasActivity() ?: return).fetchRegistrationConfiguration(onNext = {
            smasActivity()?.saveRegistrationConfiguration(it)
            setSnackBarActionLoading(false)
            registrationConfiguration(it)
        }, onError = {
            onError(it)
        })
    }

    /**
     * Saves the customer, updates analytics only on the initial load, and restarts syncing; then
     * the status chooses the banner. Only ACTIVATED enables reserve and quickstart again, while
     * the suspended and in-registration helpers disable them.
     */
    internal fun onCustomerLoaded(customer: Customer, initial: Boolean = false) {
        saveCustomer(customer)
        if (initial) {
            smasActivity()?.updateAnalyticsCustomerData(customer)
        }
        startSyncDataRunnable()
        if (CustomerStatus.IN_REGISTRATION == customer.status) {
            showCustomerInRegistration(customer)
        } else if (CustomerStatus.SUSPENDED == customer.status) {
            showCustomerSuspended(customer)
        } else if (CustomerStatus.ACTIVATED == customer.status) {
            setReserveEnable(true)
            val quickstartButton = requireView().findViewById<MaterialLoadingButton>(
                R.id.bottom_sheet_vehicle_button_quickstart
            )
            quickstartButton.isEnabled = true

            hideTopSnackbar()
        }
    }

    private fun showCustomerSuspended(customer: Customer) {
        setReserveEnable(false)

        val quickstartButton = requireView().findViewById<MaterialLoadingButton>(
            R.id.bottom_sheet_vehicle_button_quickstart
        )
        quickstartButton.isEnabled = false

        // Parsed reasons are preferred; without them, only the first raw reason is shown as text.
        // Among parsed reasons, a missing payment method wins over overdue invoices, which win
        // over manual suspension.
        if (customer.suspensionReasons.isNullOrEmpty()) {
            customer.suspensionReasonsRaw?.firstIfExists {
                showTopSnackbar(it, SNACKBAR_DURATION_FIXED)
            }
        } else {
            if (customer.suspensionReasons.contains(SuspensionReason.NO_VALID_PAYMENT_METHOD)) {
                val text = getString(R.string.customer_suspended_no_valid_payment_method_message)
                val actionText = getString(R.string.customer_suspended_no_valid_payment_method_action)
                showTopSnackbar(text, SNACKBAR_DURATION_FIXED, actionText) {
                    openUpdatePaymentMethod()
                }
            } else if (customer.suspensionReasons.contains(SuspensionReason.OVERDUE_INVOICE_AMOUNT)) {
                // runMethodsForTimings receives the retry timestamp key, the 120-second interval,
                // a plain-message action and an action built with this fragment and the customer.
                runMethodsForTimings(
                    LAST_SENT_RETRY_PAYMENT_TIMESTAMP_KEY,
                    RESEND_RETRY_PAYMENT_INTERVAL_IN_SECONDS,
                    { showSimpleRetryPaymentMessage(customer) }, CustomerSuspendedLambda(this, customer))
            } else if (customer.suspensionReasons.contains(SuspensionReason.MANUAL_SUSPEND)) {
                showTopSnackbar(R.string.customer_suspended_manual_suspend_message, SNACKBAR_DURATION_FIXED)
            }
        }
    }

    /**
     * Conditions are checked in a fixed order and only the first match shows a banner, so, for
     * example, missing address data hides a pending license check.
     */
    private fun showCustomerInRegistration(customer: Customer) {
        setReserveEnable(false)
        view!!.findViewById<MaterialLoadingButton>(R.id.bottom_sheet_vehicle_button_quickstart).isEnabled = false
        when {
            customer.isPersonalDataMissing -> onCustomerPersonalDataMissing()
            customer.isAddressDataMissing -> onCustomerAddressDataMissing()
            customer.isRegistrationCodeMissing -> onCustomerRegistrationCodeMissing()
            customer.isAccountingDataMissing -> onCustomerAccountingDataMissing()
            customer.isDrivingLicenseCheckFailed -> onCustomerLicenseCheckFailed()
            customer.isDrivingLicenseCheckNotYetTriggered -> onCustomerLicenseCheckNotYetTriggered()
            customer.isEmailConfirmingMissing -> onCustomerEmailConfirmMissing(customer)
            customer.isDrivingLicenseCheckPending -> onCustomerLicenseCheckPending()
        }
    }

    private fun onCustomerLicenseCheckPending() {
        showTopSnackbar(R.string.incomplete_reason_license_check_pending_message, SNACKBAR_DURATION_FIXED)
    }

    /**
     * Uses the same timing helper as retry payment, with the 300-second mail interval.
     */
    private fun onCustomerEmailConfirmMissing(customer: Customer) {
        runMethodsForTimings(
            LAST_SENT_CONFIRM_MAIL_TIMESTAMP_KEY,
            RESEND_CONFIRM_MAIL_INTERVAL_IN_SECONDS,
            { showSimpleConfirmMessage(customer) },
            EmailConfirmMissingAction(this, customer)
        )
    }

    private fun onCustomerLicenseCheckNotYetTriggered() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_license_check_not_yet_triggered_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            LicenseCheckNotYetTriggeredLambda(this)
        )
    }

    private fun onCustomerLicenseCheckFailed() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_license_check_failed_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            LicenseCheckFailedAction(this)
        )
    }

    private fun onCustomerAccountingDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            AccountingDataMissingAction(this)
        )
    }

    private fun onCustomerRegistrationCodeMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            RegistrationCodeMissingLambda(this)
        )
    }

    private fun onCustomerAddressDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            AddressDataMissingAction(this)
        )
    }

    private fun onCustomerPersonalDataMissing() {
        showTopSnackbar(
            getString(R.string.incomplete_reason_accounting_data_message),
            SNACKBAR_DURATION_FIXED,
            getString(R.string.incomplete_reason_continue_action),
            PersonalDataMissingLambda(this)
        )
    }

    private fun showSimpleRetryPaymentMessage(customer: Customer) {
        showTopSnackbar(R.string.customer_suspended_overdue_invoice_amount_message, SNACKBAR_DURATION_FIXED)
    }

    /**
     * On success, the time is saved under the key that showCustomerSuspended passes to
     * runMethodsForTimings, which starts the 120-second window.
     */
    internal fun retryPayment(customer: Customer) {
        setSnackBarActionLoading(true)
        smasActivity()?.let {
            it.postRetryPaymentCollection(
                {
                    setSnackBarActionLoading(false)
                    val text = getString(R.string.map_retry_payment_executed_message)
                    Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                    showSimpleRetryPaymentMessage(customer)
                    securePreferences()?.edit()?.putString(LAST_SENT_RETRY_PAYMENT_TIMESTAMP_KEY, gson()?.toJson(
                        DateTime.now()))?.apply()
                },
                { onError(it) }
            )
        }
    }

    private fun openUpdatePaymentMethod() {
        smasActivity()?.startUpdatePaymentActivity()
    }

    fun onPaymentUpdated(customer: Customer) {
        onCustomerLoaded(customer)
    }

    private fun showSimpleConfirmMessage(customer: Customer) {
        showTopSnackbar(getString(R.string.incomplete_reason_mail_confirmation_missing_message, customer.email), SNACKBAR_DURATION_FIXED)
    }

    /**
     * On success, the time is saved under the key that onCustomerEmailConfirmMissing passes to
     * runMethodsForTimings, which starts the 300-second window.
     */
    internal fun resendConfirmEmail(customer: Customer) {
        setSnackBarActionLoading(true)
        smasActivity()?.let {
            it.postCustomerEmail(
                PostCustomerEmailData(PostCustomerEmailData.PostCustomerEmailType.EMAIL_CONFIRMATION),
                {
                    setSnackBarActionLoading(false)
                    val text = getString(R.string.map_resend_mail_was_sent_message)
                    Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT).show()
                    showSimpleConfirmMessage(customer)
                    securePreferences()?.edit()?.putString(LAST_SENT_CONFIRM_MAIL_TIMESTAMP_KEY, gson()?.toJson(
                        DateTime.now()))?.apply()
                },
                { onError(it) }
            )
        }
    }

    /**
     * The flag is cleared on both outcomes; a failed request is treated as no rental and falls
     * through to loading map data.
     */
    private fun fetchCurrentRental(initial: Boolean = false) {
        isFetchingRental = true
        smasActivity()?.let {
            it.fetchCurrentRentalRequest(
                    {
                        isFetchingRental = false
                        onCurrentRentalLoaded(it, initial)
                    },
                    {
                        isFetchingRental = false
                        loadMapDataIfNecessary(initial)
                    }
            )
        }
    }

    /**
     * Returns true when the press was handled. An open end-rental sheet closes unless its request
     * is running, and otherwise a selected marker is deselected; in all other cases the activity
     * handles the press.
     */
    fun onBackPressed(): Boolean {
        when {
            endRentalBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED -> {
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

    /**
     * Clears the rental state, stops sync and timers, and hides banners and the selection, then
     * reloads everything for the new login state.
     */
    fun onLoginChanged() {
        currentRental = null
        hideEndRentalBottomSheet()
        stopAllRunners()
        hideTopSnackbar()
        deselectMarker()
        loadAllData()
    }

    private fun hideEndRentalBottomSheet() {
        endRentalBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Starts the tutorial only when the current rental has pages.
     */
    fun startTutorial() {
        currentRental?.let {
            if (it.tutorial.isNotEmpty()) {
                smasActivity()?.startTutorial(ArrayList(it.tutorial))
            }
        }
    }
}
