package com.zendavio.smasbaseuserapp.fragments

import android.annotation.SuppressLint
import android.location.Location
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.firstIfExists
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.fetchRegistrationConfiguration
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatus
import com.zendavio.smascorelib.entities.customer.SuspensionReason
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle

class MapFragment : AbstractTopSnackbarFragment(), OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener, GoogleMap.OnMarkerClickListener {

    internal var vehicles: ArrayList<AvailableVehicle>? = null
    private var map: GoogleMap? = null
    internal var currentRental: CurrentRental? = null
    private var isFetchingRental = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var selectedMarker: Marker? = null

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap?) {
        // On the first call map is still null, so a logged-out load skips itself here; map data
        // then comes from the first camera-idle event.
        if (vehicles == null) {
            loadAllData(true)
        }

        map = googleMap
        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(lng: LatLng) {
                // Taps are ignored during reserve or quickstart so the selected vehicle stays
                // selected.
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

        map?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                this@MapFragment.onCameraIdle()
            }

        })

        // The stored or default bounds are parsed strings, so a malformed value throws and lands
        // on the fixed fallback below.
        try {
            zoomToMarkers(
                listOf(readInitialNECoordinates(), readInitialSWCoordinates()), 0, -1
            )
        } catch (ex: Exception) {
            // fall back to a fixed default position
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(50.909481, 8.066045), 14f))
        }
        map?.uiSettings?.isCompassEnabled = false;
        map?.uiSettings?.isRotateGesturesEnabled = false;
        map?.uiSettings?.isMapToolbarEnabled = false
        map?.uiSettings?.isTiltGesturesEnabled = false;
        map?.uiSettings?.isZoomControlsEnabled = false;
        map?.uiSettings?.isMyLocationButtonEnabled = false
    }

    private fun onCameraIdle() {
        saveMapPosition()
        loadMapDataIfNecessary()
    }

    // true when loading must be skipped: no camera position yet, or a rental is shown or being fetched
    private fun isAllowedToFetchCitiesOrVehicles(): Boolean {
        // Fetching is also skipped while isFetchingRental is set, so a rental arriving mid-load is
        // not hidden by vehicle markers.
        return map?.cameraPosition == null || currentRental != null || isFetchingRental
    }

    private fun loadMapDataIfNecessary(initial: Boolean = false) {
        if (isAllowedToFetchCitiesOrVehicles()) {
            return
        }

        if (isMapOnVehicleZoom()) {
            // While a marker is selected, vehicles are not refetched, so panning does not clear
            // the selection.
            if (selectedMarker == null) {
                fetchAvailableVehicles(initial)
            }
        } else {
            showCityMarkers()
        }
    }

    private fun showCityMarkers() {
        hideRentalViewsAndDeselectMarker()
        // Rental views are hidden even when the map is null; only the marker work needs the map.
        val map = map ?: return
        hideProgressBar()
        clearMap()
        val glide = Glide.with(this)
        // Cities with an icon URL get their marker from the Glide listener once the image loads.
        // Others get the default marker right away.
        cityList()?.forEach { city ->
            city.iconUrl?.let { iconUrl ->
                glide.load(iconUrl).listener(cityIconRequestListener(city, glide, map, this)).submit()
            } ?: run {
                createDefaultCityMarkerOnMap(map, city)
            }
        }
    }

    internal fun createDefaultCityMarkerOnMap(
        map: GoogleMap,
        city: City
    ) {
        val cityMarker = map.addMarker(
            MarkerOptions().position(
                city.latLng()
            ).anchor(0.5f, 0.5f).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.marker_city)
            )
        )
        // The tag carries the City so a tapped marker can be traced back to its city.
        cityMarker.tag = city
    }

    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationAndNearestMarker() {
        getMyLocation(nearestMarkerLocationCallback(this))
    }

    @SuppressLint("MissingPermission")
    internal fun getMyLocation(onCompletion: (location: Location) -> Unit) {
        val taskFused = fusedLocationClient.lastLocation

        taskFused.addOnCompleteListener(myLocationCompleteListener(onCompletion)
        )
    }

    private fun zoomToLatLngBounds(latLngBounds: LatLngBounds?, padding: Int, animationDuration: Int) {
        if (latLngBounds == null) {
            return
        }

        // newLatLngBounds throws IllegalStateException if the map has not been laid out yet. The
        // zoom is then dropped silently.
        try {
            // A duration of zero or less, such as the -1 used on startup, moves the camera
            // instantly.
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

    private fun readInitialSWCoordinates(): LatLng {
        val latLngStrings = getString(R.string.map_viewport_sw).split(",")
        val latLngStringsFromSecPrefs =
            securePreferences()?.getString("last_map_sw", null)?.split(",") ?: latLngStrings
        // Index 0 is latitude and 1 is longitude, the "lat,lng" order saveMapPosition writes, e.g.
        // "50.91,8.07". A saved value overrides the resource default.
        return LatLng(latLngStringsFromSecPrefs[0].toDouble(), latLngStringsFromSecPrefs[1].toDouble())
    }

    private fun readInitialNECoordinates(): LatLng {
        val latLngString = getString(R.string.map_viewport_ne).split(",")
        val latLngStringsFromSecPrefs =
            securePreferences()?.getString("last_map_ne", null)?.split(",") ?: latLngString
        return LatLng(latLngStringsFromSecPrefs[0].toDouble(), latLngStringsFromSecPrefs[1].toDouble())
    }

    /**
     * This runs on every camera-idle event, so the last visible viewport becomes the start
     * position next time. Storage errors are swallowed so the map keeps working.
     */
    private fun saveMapPosition() {
        val bounds = map?.projection?.visibleRegion?.latLngBounds ?: return
        try {
            securePreferences()?.edit()
                ?.putString(
                    "last_map_ne", bounds.northeast.latitude.toString() + "," + bounds.northeast
                        .longitude.toString()
                )
                ?.putString(
                    "last_map_sw", bounds.southwest.latitude.toString() + "," + bounds.southwest
                        .longitude.toString()
                )
                ?.apply()
        } catch (e: Exception) {
        }
    }

    private fun loadAllData(initial: Boolean = false) {
        // Clearing the rental first matters: while currentRental is set, loadMapDataIfNecessary
        // returns without loading anything.
        removeCurrentRental()
        if (hasLogin()) {
            fetchCurrentCustomer(initial)
            fetchCurrentRental(initial)
        } else {
            loadMapDataIfNecessary()
        }
    }

    private fun fetchCurrentCustomer(
        initial: Boolean,
        onSuccess: (customer: Customer) -> Unit = fetchCurrentCustomerSuccessCallback(this, initial),
        onErr: (error: Throwable) -> Unit = fetchCurrentCustomerErrorCallback(this)
    ) {
        // With no activity the call is skipped and neither callback runs.
        fetchCurrentCustomer(smasActivity() ?: return, onSuccess, onErr)
    }

    internal fun loadRegistrationConfiguration(registrationConfiguration: (config: RegistrationConfiguration) -> Unit) {
        setSnackBarActionLoading(true)
        fetchRegistrationConfiguration(smasActivity() ?: return, onSuccess = {
            smasActivity()?.saveRegistrationConfiguration(it)
            setSnackBarActionLoading(false)
            registrationConfiguration(it)
        }, onErr = {
            onError(it)
        })
    }

    internal fun onCustomerLoaded(customer: Customer, initial: Boolean = false) {
        saveCustomer(customer)
        // Analytics customer data is updated only on the initial load, not on later refreshes.
        if (initial) {
            smasActivity()?.updateAnalyticsCustomerData(customer)
        }
        startSyncDataRunnable()
        // Statuses other than these three leave the reserve and quickstart buttons as they were.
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

        // If no reasons were parsed, only the first raw reason text is shown, and only when one
        // exists.
        if (customer.suspensionReasons.isNullOrEmpty()) {
            customer.suspensionReasonsRaw?.firstIfExists {
                showTopSnackbar(it, -1)
            }
        } else {
            // Only one reason is shown, by precedence: payment method, then overdue invoice, then
            // manual suspend. Any other reason shows no message.
            if (customer.suspensionReasons.contains(SuspensionReason.NO_VALID_PAYMENT_METHOD)) {
                val text = getString(R.string.customer_suspended_no_valid_payment_method_message)
                val actionText = getString(R.string.customer_suspended_no_valid_payment_method_action)
                showTopSnackbar(text, -1, actionText) {
                    openUpdatePaymentMethod()
                }
            } else if (customer.suspensionReasons.contains(SuspensionReason.OVERDUE_INVOICE_AMOUNT)) {
                runMethodsForTimings(
                    "last_sent_retry_payment_timestamp",
                    120,
                    { showSimpleRetryPaymentMessage(customer) }, showCustomerSuspendedTimeoutCallback(this, customer))
            } else if (customer.suspensionReasons.contains(SuspensionReason.MANUAL_SUSPEND)) {
                showTopSnackbar(R.string.customer_suspended_manual_suspend_message, -1)
            }
        }
    }
}
