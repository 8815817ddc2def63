package com.zendavio.smasbaseuserapp.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.zendavio.androidtools.GeneralTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.isFindMeVisible
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.tbruyelle.rxpermissions2.RxPermissions

class MapFragment: AbstractTopSnackbarFragment(),
        GoogleMap.OnMarkerClickListener,
        OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener{

    private var map: GoogleMap? = null
    private var mGeoJsonLayer: GeoJsonLayer? = null
    private var reservedMarker: Marker? = null
    private var parkingMarker: Marker? = null
    var currentRental: CurrentRental? = null
    private var selectedMarker: Marker? = null
    private var parkingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var ridingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var endRentalBottomSheetBehavior : UndraggableBottomSheetBehavior<ConstraintLayout>? = null

    private fun initEndRentalBottomSheet(view: View?) {
        endRentalBottomSheetBehavior = UndraggableBottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.bottom_sheet_end_rental)) as UndraggableBottomSheetBehavior<ConstraintLayout>

        // With collapsed skipped, the sheet goes straight from expanded to hidden, so STATE_HIDDEN
        // is the only state this callback acts on.
        endRentalBottomSheetBehavior?.skipCollapsed = true
        endRentalBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged( bottomSheet:  View, newState: Int)  =  when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> {

                    // Hiding the sheet brings the my-location FAB back and recomputes the find-me
                    // button for the current rental.
                    requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).show()

                    val rental = currentRental
                    // Find-me needs an active customer and a rental. With no rental it is hidden.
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
            override fun onStateChanged( bottomSheet:  View, newState: Int)  =  when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {

                    zoomToMyLocationOrBusinessArea()
                }
                else -> {
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val rental = currentRental
                // Only an existing rental that is not RIDING stops the tracking. With no rental at
                // all the FAB and padding still follow the sheet.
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
            override fun onStateChanged( bottomSheet:  View, newState: Int)  = when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {

                    zoomToMyLocationAndMarker(parkingMarker)
                }
                else -> {

                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val rental = currentRental
                // Same rule as the riding sheet, but the rental must be PARKING.
                if (rental != null && rental.status != CurrentRentalStatus.PARKING) return

                val scanCodeView =  requireView().findViewById<View>(R.id.bottom_sheet_parking_back)
                moveMyLocationFAB(slideOffset, view, scanCodeView)
                correctMapPaddingForBottomSheet(slideOffset, requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_parking))
            }

        })
    }

    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationAndMarker(marker: Marker?) {
        if (checkPermissions()) {
            map?.isMyLocationEnabled = true
            getMyLocation {
                val points = mutableListOf<LatLng>(LatLng(it.latitude, it.longitude))

                if (marker != null)
                    points.add(marker.position)

                zoomToMarkers(points, 200, 300)
            }
        } else {
            // Without permission only the marker is framed, and nothing moves when the marker is
            // null.
            if (marker != null)
                zoomToMarkers(listOf<LatLng>(marker.position), 200, 300)
        }
    }

    @SuppressLint("MissingPermission")
    private fun zoomToMyLocationOrBusinessArea() {
        if (checkPermissions()) {
            map?.isMyLocationEnabled = true
            getMyLocation {
                val point1 = LatLng(it.latitude, it.longitude)

                zoomToMarkers(listOf(point1), 200,  300)
            }
        } else {
            // Without permission the view falls back to the GeoJSON layer's bounding box, which is
            // null until a layer is set.
            zoomToLatLngBounds(mGeoJsonLayer?.boundingBox, 200,  300)
        }
    }

    /**
     * slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded), so topOffset is 1 +
     * slideOffset. For a 300 px sheet at -0.5 the bottom padding is 0.5 * 300 = 150 px, and at -1
     * it is 0.
     */
    private fun correctMapPaddingForBottomSheet(slideOffset: Float, view: View) {
        val offset = -1 * slideOffset
        var topOffset = 1 - offset
        // A NaN offset falls back to 1, which pads the map by the full sheet height instead of
        // passing NaN on.
        if (topOffset.isNaN()) topOffset = 1.toFloat()

        val entryHeight = topOffset * view.height

        map?.setPadding(0, 0, 0, entryHeight.toInt())
    }

    @SuppressLint("MissingPermission")
    private fun onMyLocationFABClicked() {
        // Location services switched off take priority. The settings request runs and no zoom
        // happens.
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
                    zoomToMarkers(listOf<LatLng>(LatLng(it.latitude, it.longitude)))
                }

            }
        } else {
            // Once permission is granted this method runs again from the start, so the
            // location-services check repeats.
            askForLocationPermission(::onMyLocationFABClicked)
        }
    }

    private fun showLocationSettingsRequest() {
        smasActivity()?.let {
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(LocationRequest.create())
            val client = LocationServices.getSettingsClient(it)
            val task = client.checkLocationSettings(builder.build())
            // The system location settings screen opens only when the check fails. A passing check
            // does nothing.
            task.addOnFailureListener { _ ->
                it.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
    }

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

    fun checkPermissions(): Boolean {
        smasActivity()?.let {
            // Both coarse and fine location must be granted. Without an attached activity the
            // answer is false.
            return ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(it,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        return false
    }

    /**
     * Uses the same 1 + slideOffset scaling as the map padding, but measured against the back
     * view's height. For example, with a 1000 px container, 160 px entry, 56 px FAB and 48 px
     * margin, y is 1000 - 160 - 56 - 48 = 736.
     */
    private fun moveMyLocationFAB(slideOffset: Float, view: View?, scanCodeView: View) {
        val offset = -1 * slideOffset
        var topOffset = 1 - offset
        if (topOffset.isNaN()) topOffset = 1.toFloat()

        val entryHeight = topOffset * scanCodeView.height

        val margin = GeneralTools.convertDpToPixel(16f, activity)
        val code = requireView().findViewById<MaterialButton>(R.id.map_scan_code_button)
        // While the scan-code button is visible and less than 48 dp of the back view shows, the
        // FAB goes back to its initial position and does not track the sheet.
        if (code.visibility == View.VISIBLE
                && entryHeight < GeneralTools.convertDpToPixel(48f, activity))
            initFABPosition(view)
        else
            requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).y = view!!.height - entryHeight - requireView().findViewById<FloatingActionButton>(R.id.map_my_location_fab).height - margin
    }



}
