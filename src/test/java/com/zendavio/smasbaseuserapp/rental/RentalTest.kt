/*
 * Runs the rental flow on the map against the backend: reserve, start, quick start, scan, pause
 * and continue, ending with the checklist, the background sync and the notification's actions.
 * Each test starts from RentalTestBase's logged-in map and drives the bottom sheets through taps
 * and marker clicks. It advances the main looper's clock to run timers. It then checks the
 * fragment's currentRental, the expanded sheet, the recorded analytics events and the posted
 * notifications. One test shifts the Joda clock, so systemTime puts it back after every test.
 */
package com.zendavio.smasbaseuserapp.rental

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.widget.LinearLayout
import android.widget.Switch
import com.zendavio.smasbaseuserapp.MapTestSupport
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.backendstub.CreditGrant
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.zendavio.androidtools.misc.SecurePreferences
import com.zendavio.smascorelib.entities.AccessToken
import org.joda.time.DateTimeUtils
import org.junit.After
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RentalTest : RentalTestBase() {

    /**
     * setCurrentMillisOffset shifts the Joda clock for the whole process; resetting it here keeps
     * later tests on system time.
     */
    @After
    fun systemTime() = DateTimeUtils.setCurrentMillisSystem()

    /**
     * The notifications that Robolectric's NotificationManager shadow currently holds for the app.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Reserves v-berlin-1 through the highlighted reserve button and returns once the reserved
     * sheet is expanded.
     */
    private fun reserve(a: MapActivity) {
        select(a, "v-berlin-1")
        tap(a, R.id.bottom_sheet_vehicle_button_reserve_highlight)
        waitFor { expanded(a, R.id.bottom_sheet_reserved) }
    }

    @Test
    fun reserveCountsDownAndCancelEndsTheReservation() {
        val a = start()
        reserve(a)
        assertEquals("B-ZD 101", text(a, R.id.bottom_sheet_reserved_license_plate_textView))
        val remaining = text(a, R.id.bottom_sheet_reserved_remaining_time_textView)
        // A minute later (the sheet shows whole minutes).
        DateTimeUtils.setCurrentMillisOffset(61_000)
        // One second on the looper lets the sheet's timer redraw with the shifted clock.
        advance(1)
        assertNotEquals(remaining, text(a, R.id.bottom_sheet_reserved_remaining_time_textView))

        tap(a, R.id.bottom_sheet_reserved_button_cancel)
        // The RentalCanceled event marks the end of the cancel; after it the rental is gone, the
        // sheet is closed and no notification remains.
        waitFor { event(AnalyticsEvent.RentalCanceled) != null }
        assertEquals(null, fragment(a).currentRental)
        assertFalse(expanded(a, R.id.bottom_sheet_reserved))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun startBeginsTheReservedRide() {
        val a = start()
        reserve(a)
        tap(a, R.id.bottom_sheet_reserved_button_start)
        waitFor { expanded(a, R.id.bottom_sheet_riding) }
        assertEquals(CurrentRentalStatus.RIDING, fragment(a).currentRental!!.status)
        assertTrue(event(AnalyticsEvent.RentalStarted) != null)
    }

    @Test
    fun quickStartRidesAtOnce() {
        val a = start()
        ride(a, "v-berlin-2")
        assertEquals(CurrentRentalStatus.RIDING, fragment(a).currentRental!!.status)
        assertEquals("v-berlin-2", fragment(a).currentRental!!.vehicle.id)
        // The riding sheet can't be dragged: neither a touch on it nor a nested scroll moves it.
        val sheet = a.findViewById<View>(R.id.bottom_sheet_riding)
        val coordinator = sheet.parent as CoordinatorLayout
        // A down event at the middle of the sheet's width, ten pixels below its top edge.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sheet.width / 2f, sheet.top + 10f, 0)
        assertFalse(BottomSheetBehavior.from(sheet).onTouchEvent(coordinator, sheet, touch))
        assertFalse(BottomSheetBehavior.from(sheet).onStartNestedScroll(coordinator, sheet, sheet, sheet,
                ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
    }

    @Test
    fun quickStartOfASuspendedCustomerShowsTheRefusalAndFetchesTheCustomer() {
        val a = start()
        select(a, "v-berlin-2")
        // The suspension is added after the vehicle is selected, so only the quick start meets it.
        backend.updateCustomer(rider) { it.suspensionReasons += "MANUAL_SUSPEND" }
        tap(a, R.id.bottom_sheet_vehicle_button_quickstart)
        waitFor { ShadowToast.getTextOfLatestToast() == "The customer is suspended" }
        // After the refusal the customer is fetched again: the stored customer gains
        // MANUAL_SUSPEND, and the snackbar then shows its message.
        waitFor { a.loadCustomer()!!.suspensionReasonsRaw?.contains("MANUAL_SUSPEND") == true }
        waitFor { MapTestSupport.visibleTexts(a.findViewById(R.id.main_snackbar)).contains(a.getString(R.string.customer_suspended_manual_suspend_message)) }
        assertEquals(null, fragment(a).currentRental)
    }

    /** The scan screen answers with the vehicle that the code names, as the backend gives it. */
    private fun scan(a: MapActivity, code: String) {
        // The scan button starts an activity for a result, and the test builds that activity's
        // answer itself.
        tap(a, R.id.map_scan_code_button)
        val scan = shadowOf(a).nextStartedActivityForResult
        // Takes the access token stored under "access_token_1" and calls the available-vehicles
        // endpoint with it as a bearer token, so the answer is the backend's own JSON for the
        // code.
        val token = a.gson().fromJson(SecurePreferences(app).getString("access_token_1", null), AccessToken::class.java).accessToken
        val json = URL(backend.baseUrl + "api/available-vehicles/$code").openConnection()
                .apply { setRequestProperty("Authorization", "Bearer $token") }.getInputStream().reader().readText()
        // The JSON goes back as RESULT_OK under "availableVehicle", as the answer to the scan
        // request.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("availableVehicle", json))
    }

    @Test
    fun vehicleFromTheScanScreenIsSelectedWithItsMarker() {
        val a = start()
        // A vehicle without a marker gets one.
        scan(a, "200201")
        waitFor { expanded(a, R.id.bottom_sheet_vehicle) }
        assertEquals("MH 01 ZD 201", text(a, R.id.bottom_sheet_vehicle_license_plate_textView))
        assertTrue(MapTestSupport.vehicleMarkers(MapTestSupport.map(a)).any { (it.tag as AvailableVehicle).id == "v-mumbai-1" })
        // One with a marker on the map is selected with it.
        assertTrue(MapTestSupport.vehicleMarkers(MapTestSupport.map(a)).any { (it.tag as AvailableVehicle).id == "v-berlin-4" })
        // v-berlin-4 already has a marker, so the scan selects it, and its plate replaces the
        // earlier vehicle's plate in the sheet.
        scan(a, "100104")
        waitFor { text(a, R.id.bottom_sheet_vehicle_license_plate_textView) == "B-ZD 104" }
    }

    @Test
    fun vehicleChosenWhileReservedOffersWalkingDirectionsToTheReservedOne() {
        val a = start()
        reserve(a)
        // While v-berlin-1 is reserved, scanning another vehicle brings up the dialog. Accepting
        // it opens walking directions to the pick-up position of the reserved vehicle.
        scan(a, "100102")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.map_navigate_scooter_message), shadowOf(dialog).message.toString())
        MapTestSupport.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        val pickUp = fragment(a).currentRental!!.vehicle.pickUpPosition
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=${pickUp.latitude},${pickUp.longitude}&travelmode=walking",
                shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun rideParkResumeAndARefusedParkWithNeedHelp() {
        val a = start()
        ride(a)
        assertTrue(text(a, R.id.bottom_sheet_riding_elapsed_time_textView).isNotEmpty())
        tap(a, R.id.bottom_sheet_riding_button_pause)
        waitFor { expanded(a, R.id.bottom_sheet_parking) }
        assertEquals(CurrentRentalStatus.PARKING, fragment(a).currentRental!!.status)
        tap(a, R.id.bottom_sheet_parking_button_continue)
        waitFor { expanded(a, R.id.bottom_sheet_riding) }
        assertEquals(CurrentRentalStatus.RIDING, fragment(a).currentRental!!.status)

        // With a seat_open problem on the vehicle the pause is refused. The dialog shows that
        // problem's message and a help button, and the rental stays RIDING.
        backend.updateVehicle("v-berlin-1") { it.problems += "seat_open" }
        tap(a, R.id.bottom_sheet_riding_button_pause)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.change_rental_status_problem_seat_open_message), shadowOf(dialog).message.toString())
        val help = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(a.getString(R.string.change_rental_status_failed_help_action), help.text.toString())
        help.performClick()
        // Help replaces the dialog with a list dialog, so the wait is for a latest dialog other
        // than the one just clicked.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != dialog }
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        assertEquals(listOf("Tutorial", "FAQ", "Call support"), items)
        assertEquals(CurrentRentalStatus.RIDING, fragment(a).currentRental!!.status)
    }

    @Test
    fun endNeedsEveryConditionAndShowsTheSummaryAndTheEndedEvent() {
        // A credit of 0.5 is granted before the ride. For a total of 1.80, the used credits are
        // 0.5 and the actual price is 1.30, which the summary shows as "€1.30".
        backend.updateCustomer(rider) { it.credits += CreditGrant(0.5) }
        val a = start()
        ride(a)
        tap(a, R.id.bottom_sheet_riding_button_end_rental)
        waitFor { expanded(a, R.id.bottom_sheet_end_rental) }
        val list = a.findViewById<LinearLayout>(R.id.bottom_sheet_end_rental_checklist)
        // The end button stays disabled until every one of the three switches is checked; the loop
        // checks it before each switch is turned on.
        assertEquals(3, list.childCount)
        val end = button(a, R.id.bottom_sheet_end_rental_button)
        assertFalse(end.isEnabled)
        (0 until list.childCount).forEach { i ->
            assertFalse(end.isEnabled)
            list.getChildAt(i).findViewById<Switch>(R.id.end_rental_switch).isChecked = true
            waitFor { true }
        }
        assertTrue(end.isEnabled)
        tap(a, R.id.bottom_sheet_end_rental_button)

        waitFor { event(AnalyticsEvent.RentalEndedSuccessfully) != null }
        val ended = event(AnalyticsEvent.RentalEndedSuccessfully)!!
        val total = ended[EventProperty.RentalTotalPrice.key] as Double
        assertTrue(total >= 1.0)
        assertEquals(total - 0.5, ended[EventProperty.RentalActualPrice.key] as Double, 0.001)
        assertEquals(0.5, ended[EventProperty.RentalCreditsUsed.key] as Double, 0.001)
        assertEquals(null, fragment(a).currentRental)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.main_snackbar).visibility)
        // Locale.ROOT keeps a dot as the decimal separator, whatever the device's locale.
        assertEquals(String.format(java.util.Locale.ROOT, "€%.2f", total - 0.5), text(a, R.id.end_rental_actual_price_text_view))
        assertTrue(text(a, R.id.end_rental_time_text_view).isNotEmpty())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun syncEvery20SecondsClosesARentalEndedElsewhere() {
        val a = start()
        ride(a)
        backend.finishCurrentRentalOf(rider)
        // The rental is ended on the backend. At 19 s the riding sheet is still shown, and by 21 s
        // the sync has closed it and removed the notification.
        advance(19)
        assertTrue(expanded(a, R.id.bottom_sheet_riding))
        advance(2)
        waitFor { fragment(a).currentRental == null && !expanded(a, R.id.bottom_sheet_riding) }
        waitFor { notifications().isEmpty() }
    }

    @Test
    fun notificationButtonsReachTheMapThroughMapActivity() {
        val a = start()
        reserve(a)
        waitFor { notifications().size == 1 }
        // Each notification action is read from its saved intent: a reservation offers cancel and
        // start, a ride offers pause and end, and parking offers end and continue.
        assertEquals(listOf("cancel", "start"), notifications()[0].actions.map { shadowOf(it.actionIntent).savedIntent.action })
        tap(a, R.id.bottom_sheet_reserved_button_start)
        waitFor { notifications().getOrNull(0)?.actions?.size == 2 && fragment(a).currentRental?.status == CurrentRentalStatus.RIDING }
        val actions = notifications()[0].actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(listOf("pause", "end"), actions.map { it.action })

        // A new MapActivity built from the pause action's intent, as a tap on the notification
        // would open it, parks the ride.
        val b = Robolectric.buildActivity(MapActivity::class.java, actions[0]).setup().get()
        waitFor { fragment(b).currentRental?.status == CurrentRentalStatus.PARKING && expanded(b, R.id.bottom_sheet_parking) }
        waitFor { notifications().getOrNull(0)?.actions?.map { shadowOf(it.actionIntent).savedIntent.action } == listOf("end", "continue") }

        backend.finishCurrentRentalOf(rider)
        // 21 seconds let a sync run, after which the ended rental's notification is gone.
        advance(21)
        waitFor { notifications().isEmpty() }
    }
}
