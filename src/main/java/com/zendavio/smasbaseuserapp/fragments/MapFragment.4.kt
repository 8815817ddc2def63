package com.zendavio.smasbaseuserapp.fragments

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendavio.androidtools.GeneralTools
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.activities.scancode.ScanCodeActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.createBasicAnalyticsMap
import com.zendavio.smasbaseuserapp.analytics.latLng
import com.zendavio.smasbaseuserapp.extensions.isActive
import com.zendavio.smasbaseuserapp.extensions.isFindMeVisible
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smascorelib.apiCalls.patchCurrentRental
import com.zendavio.smascorelib.apiCalls.sendFindMeAction
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.rental.PatchRentalData
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import com.zendavio.smascorelib.entities.vehicle.BasicVehicle
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import org.jetbrains.anko.selector
import org.joda.time.DateTime

/**
 * Map screen that shows vehicles and the bottom sheets for the current rental state. It reacts to
 * marker taps and waits for both the layout and the map before setting things up.
 */
class MapFragment : AbstractTopSnackbarFragment(), GoogleMap.OnMarkerClickListener,
        OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    var currentRental: CurrentRental? = null

    private var map: GoogleMap? = null
    private var selectedMarker: Marker? = null

    /**
     * Reads the height of the passed view but finds the children under this fragment's root.
     * Example: a height of 1920 px, an 80 dp margin of 240 px at density 3 and a FAB of 168 px
     * give y = 1512. The FAB moves only while the scan button is visible.
     */
    internal fun initFABPosition(view: View) {
        if (this.view!!.findViewById<MaterialButton>(R.id.map_scan_code_button).visibility == View.VISIBLE) {
            val margin = GeneralTools.convertDpToPixel(80f, activity)
            this.view!!.findViewById<FloatingActionButton>(R.id.map_my_location_fab).y =
                    view.height - margin - this.view!!.findViewById<FloatingActionButton>(R.id.map_my_location_fab).height
        }
    }

    private fun initShadows() {
        // Each vehicle image sits one step (7) above its licence plate layout (6), so it draws
        // over the plate.
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_vehicle_imageView), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle_license_plate_layout), 6f)
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_reserved_imageView), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_reserved_license_plate_layout), 6f)
        ViewCompat.setElevation(view!!.findViewById<AppCompatImageView>(R.id.bottom_sheet_parking_imageView), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_parking_license_plate_layout), 6f)

        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_vehicle), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_parking), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_reserved), 7f)
        ViewCompat.setElevation(view!!.findViewById<RelativeLayout>(R.id.bottom_sheet_riding), 7f)
        // The end-rental sheet uses the highest elevation, so it draws above the other sheets.
        ViewCompat.setElevation(view!!.findViewById<ConstraintLayout>(R.id.bottom_sheet_end_rental), 20f)
    }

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


    private fun onScanCodeClicked() {
        // The scan result comes back under request code 4.
        startActivityForResult(Intent(smasActivity(), ScanCodeActivity::class.java), 4)
        smasActivity()?.useSlideUpTransition()
    }


    private fun onFindMeClicked() {
        // Local copies let both values smart-cast below.
        val selectedMarker = this.selectedMarker
        val _currentRental = this.currentRental

        // The two branches exclude each other: one needs no rental and the other needs one. The
        // marker tag must hold an AvailableVehicle.
        if (_currentRental == null && selectedMarker != null && isCustomerActive()) {
            // case if customer has selected a marker without having a rental
            sendFindMe(selectedMarker.tag as AvailableVehicle)
        }

        if (_currentRental != null && _currentRental.isFindMeVisible()) {
            // case if customer is riding shown by the bottom sheet
            sendFindMe(_currentRental.vehicle as BasicVehicle)
        }

    }

    private fun sendFindMe(vehicle: BasicVehicle) {
        // Loading is shown before the call and is cleared in both callbacks.
        view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).setLoading(true)
        smasActivity()?.let { activity ->
            sendFindMeAction(activity, vehicle.id, {
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).setLoading(false)
                // Stays disabled until the timing check below enables it again.
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = false

                // The timestamp must be written before enableFindMeButtonBasedOnTiming, because
                // that method reads this key.
                securePreferences()?.edit()?.putString("last_find_me_executed",
                        gson()?.toJson(DateTime.now()))?.commit()

                enableFindMeButtonBasedOnTiming()
                // A vehicle that is not an AvailableVehicle is cast to RentalVehicle and reported
                // at its pick-up position.
                createAnalyticsEventWithPositionIfPresent(createBasicAnalyticsMap(vehicle),
                        AnalyticsEvent.VehicleFindMeExecuted,
                        if (vehicle is AvailableVehicle) vehicle.currentPosition.latLng()
                        else (vehicle as RentalVehicle).pickUpPosition.latLng())
            }, {
                onError(it)
                view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).setLoading(false)
            })
        }
    }

    private fun isCustomerActive(): Boolean {
        val customer = loadCustomer()
        return customer != null && customer.isActive()
    }

    /**
     * Enables the find me button again only when the waiting time since the last
     * find me action has passed.
     */
    internal fun enableFindMeButtonBasedOnTiming() {
        // The key is the same one sendFindMe writes. The first lambda disables the button and the
        // second enables it.
        runMethodsForTimings("last_find_me_executed", 10,
                { view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = false },
                {
                    // A request still in flight keeps the button disabled.
                    if (!view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading)
                        view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = true
                })
    }

    internal fun onNeedHelpClicked() {
        requireActivity().selector(
                getString(R.string.change_rental_status_failed_help_action),
                listOf(
                        getString(R.string.help_tutorial_action),
                        getString(R.string.help_faq_action),
                        getString(R.string.help_call_support_action))) { _, i ->
            when (i) {
                // Indices follow the order of the list above.
                0 -> startTutorial()
                1 -> smasActivity()?.startFAQ()
                2 -> smasActivity()?.startCallSupport()
            }
        }
    }

    private fun onContinueRentalClicked() {
        // Without a current rental there is nothing to patch.
        if (currentRental == null) return
        loadingContinueRental(true)
        smasActivity()?.let { activity ->
            patchCurrentRental(activity, PatchRentalData(CurrentRentalStatus.RIDING), {
                // Loading is cleared only after the returned rental has been applied.
                onCurrentRentalLoaded(it)
                loadingContinueRental(false)
                trackAnalyticsEvent(AnalyticsEvent.RentalRiding)
            }, {
                onError(it)
                loadingContinueRental(false)
            })
        }
    }
}
