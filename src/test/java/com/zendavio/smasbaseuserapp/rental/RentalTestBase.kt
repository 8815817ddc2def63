/*
 * Shared setup and helpers for the rental tests. Each test gets a fresh backend and an analytics
 * recorder, and the rider is logged in before any map opens; the backend is stopped afterwards.
 * The helpers find views and the MapFragment on a given MapActivity, read bottom-sheet states and
 * shown texts, and select vehicles by clicking their markers. ride quick-starts a vehicle. select,
 * ride and start wait on conditions rather than fixed delays, while advance moves the main
 * looper's clock so that timers, animations and polling run.
 */
package com.zendavio.smasbaseuserapp.rental

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendavio.backendstub.BackendServer
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.MapTestSupport
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.TestSupport
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.fragments.MapFragment
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rider logged in against the backend stand-in, the map started as the launcher starts it. */
abstract class RentalTestBase {

    /**
     * Started anew before every test and stopped after it, so the backend's data changes stay
     * within one test.
     */
    lateinit var backend: BackendServer
    val rider = "rider@example.com"
    /**
     * Filled by the recorder from TestSupport.recordAnalytics as pairs of an event and its
     * properties; it is read under its own lock.
     */
    private lateinit var events: MutableList<Pair<AnalyticsEvent, Map<String, Any>>>

    @Before
    fun setUp() {
        backend = TestSupport.startBackend()
        events = TestSupport.recordAnalytics()
        // Logging in before any map is built makes every map a test opens start with the rider's
        // session.
        MapTestSupport.logIn(rider, "rider-pass-1")
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Returns the properties of the most recent matching event, or null when no such event was
     * recorded.
     */
    fun event(event: AnalyticsEvent) = synchronized(events) { events.lastOrNull { it.first == event }?.second }

    /** The map with the rider's customer loaded. */
    fun start(): MapActivity = MapTestSupport.launch().also { a -> waitFor { a.loadCustomer() != null } }

    /** The map opened with the launcher's intent, without waiting for its markers. */
    fun open() = Robolectric.buildActivity(MapActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /**
     * The cast fails if any other fragment sits in the map container.
     */
    fun fragment(a: MapActivity) = a.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment

    /**
     * The state of the BottomSheetBehavior attached to the view with that id.
     */
    fun sheet(a: MapActivity, id: Int) = BottomSheetBehavior.from(a.findViewById<View>(id)).state

    fun expanded(a: MapActivity, id: Int) = sheet(a, id) == BottomSheetBehavior.STATE_EXPANDED

    fun text(a: MapActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The texts of the shown TextViews inside the view with the given id. */
    fun shownTexts(a: MapActivity, id: Int): List<String> {
        // A view that isn't shown drops its whole subtree. Buttons are TextViews, so their labels
        // count as texts too.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(a.findViewById(id))
    }

    fun tap(a: MapActivity, id: Int) = MapTestSupport.tap(a.findViewById<View>(id))

    fun button(a: MapActivity, id: Int) = a.findViewById<MaterialLoadingButton>(id)

    /**
     * Waits until the vehicle's marker exists, calls the fragment's onMarkerClick with it
     * directly, then waits for the vehicle sheet to expand.
     */
    fun select(a: MapActivity, vehicleId: String) {
        val map = MapTestSupport.map(a)
        waitFor { MapTestSupport.vehicleMarkers(map).any { (it.tag as AvailableVehicle).id == vehicleId } }
        fragment(a).onMarkerClick(MapTestSupport.vehicleMarkers(map).first { (it.tag as AvailableVehicle).id == vehicleId })
        waitFor { expanded(a, R.id.bottom_sheet_vehicle) }
    }

    /** Quick start of a vehicle, until the riding sheet shows. */
    fun ride(a: MapActivity, vehicleId: String = "v-berlin-1") {
        select(a, vehicleId)
        tap(a, R.id.bottom_sheet_vehicle_button_quickstart)
        waitFor { expanded(a, R.id.bottom_sheet_riding) }
    }

    /**
     * Runs the main looper's tasks that fall due within the given number of seconds of simulated
     * time.
     */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
