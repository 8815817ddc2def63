/*
 * Runs the map screen end to end. Each test starts the launcher activity through
 * MapTestSupport.launch, which waits for the map and its markers, and then reads the side menu,
 * polygons, markers, bottom sheet and recorded analytics events. Setup starts the backend and a
 * fresh analytics recorder. Teardown resets the Joda clock, which some tests shift, and stops the
 * backend. Login and location are stored before launch so they are already in place when the
 * screen starts. Marker taps are made by calling the fragment's onMarkerClick directly.
 */
package com.zendavio.smasbaseuserapp

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.internal.NavigationMenuItemView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zendavio.backendstub.BackendServer
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.MapTestSupport.contains
import com.zendavio.smasbaseuserapp.MapTestSupport.grantLocation
import com.zendavio.smasbaseuserapp.MapTestSupport.launch
import com.zendavio.smasbaseuserapp.MapTestSupport.logIn
import com.zendavio.smasbaseuserapp.MapTestSupport.map
import com.zendavio.smasbaseuserapp.MapTestSupport.polygons
import com.zendavio.smasbaseuserapp.MapTestSupport.sideMenu
import com.zendavio.smasbaseuserapp.MapTestSupport.tap
import com.zendavio.smasbaseuserapp.MapTestSupport.vehicleMarkers
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.AnalyticsProvider
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.extensions.loadConfiguration
import com.google.android.gms.tasks.Tasks
import com.zendavio.smasbaseuserapp.fragments.LocationTaskCompleteListener
import com.zendavio.smasbaseuserapp.fragments.MapFragment
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The map's jobs, started as the launcher starts the app, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    private lateinit var backend: BackendServer
    /**
     * Pairs of event and properties from TestSupport.recordAnalytics. event() reads them while
     * holding the list's own monitor.
     */
    private lateinit var events: MutableList<Pair<AnalyticsEvent, Map<String, Any>>>

    @Before
    fun setUp() {
        backend = TestSupport.startBackend()
        events = TestSupport.recordAnalytics()
    }

    @After
    fun tearDown() {
        // Undoes any clock offset a test set, so later tests see real time.
        DateTimeUtils.setCurrentMillisSystem()
        backend.stop()
    }

    /**
     * The cast fails if some other fragment sits in the map container.
     */
    private fun fragment(activity: MapActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment

    /**
     * Gives the properties of the latest occurrence of an event, or null if it was never logged.
     * waitFor loops poll it because events are logged asynchronously.
     */
    private fun event(event: AnalyticsEvent) = synchronized(events) { events.lastOrNull { it.first == event }?.second }

    @Test
    fun startOpensTheMapStoresTheConfigurationAndOffersLoginWhenLoggedOut() {
        val activity = launch()

        assertTrue(fragment(activity).isResumed)
        // The configuration fetched at start must have been saved, with the seed's cities in
        // order.
        assertEquals(listOf("berlin", "mumbai"), activity.loadConfiguration().cities!!.map { it.id })
        val menu = sideMenu(activity)
        assertTrue(menu.containsAll(listOf("Log in", "Register", "Imprint")))
        // sideMenu counts only visible items, so none of the account entries may be shown to a
        // logged-out user.
        assertFalse(menu.contains("Profile") || menu.contains("My rentals") || menu.contains("Log out"))
    }

    @Test
    fun startLoggedInOffersProfileMyRentalsAndLogout() {
        // A stored login before launch makes the screen start as that customer.
        logIn("rider@example.com", "rider-pass-1")
        val activity = launch()

        val menu = sideMenu(activity)
        assertTrue(menu.containsAll(listOf("Profile", "My rentals", "Log out")))
        assertFalse(menu.contains("Log in") || menu.contains("Register"))
    }

    @Test
    fun logoutFromTheDrawerShowsLoginAndRegisterAndLogsTheProvidersOut() {
        logIn("rider@example.com", "rider-pass-1")
        val activity = launch()
        // Waits until the customer is stored so that the drawer shows the logged-in rows before
        // the tap.
        waitFor { activity.loadCustomer() != null }
        var loggedOut = false
        // This provider delegates everything to the last registered provider except logout, which
        // only records that it was called.
        app.analytics.addProvider(object : AnalyticsProvider by app.analytics.analyticsProviders.last() {
            override fun logout(context: Context) { loggedOut = true }
        })
        // The rows the drawer draws, as a user taps them.
        fun rows() = (activity.findViewById<NavigationView>(R.id.map_navigationView).getChildAt(0) as RecyclerView).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<NavigationMenuItemView>()
        }
        // Clicks the row view the drawer drew, not the menu item, so the tap goes the way a user's
        // would.
        rows().first { it.itemData.title == "Log out" }.performClick()
        // The drawer changes only after logout completes, so the test waits for the logged-out
        // rows to appear.
        waitFor { rows().map { it.itemData.title.toString() }.containsAll(listOf("Log in", "Register")) }
        assertFalse(rows().any { it.itemData.title in listOf("Profile", "My rentals", "Log out") })
        assertTrue(loggedOut && event(AnalyticsEvent.LogoutClicked) != null)
    }

    @Test
    fun businessAreaOfTheCityInViewIsDrawnAsLayer() {
        val map = map(launch())

        // Berlin's business area (one polygon feature in the seed) becomes a polygon on the map.
        waitFor { polygons(map).isNotEmpty() }
        assertEquals(1, polygons(map).size)
    }

    @Test
    fun vehiclesInTheVisibleBoundsGetMarkersAndAMarkerOpensTheVehicleSheet() {
        val activity = launch()
        val map = map(activity)
        assertTrue(map.cameraPosition.zoom >= 9f)

        // One marker per vehicle the backend holds inside the visible bounds.
        val bounds = map.projection.visibleRegion.latLngBounds
        // These are the vehicles the seed places inside the camera bounds, by the same inclusive
        // box test. The ids are sorted on both sides so that marker order does not matter.
        val inBounds = backend.seed.vehicles.filter { contains(bounds, it.latitude, it.longitude) }.map { it.id }
        // Guards against a pass with nothing to compare when no vehicle lies in view.
        assertTrue(inBounds.isNotEmpty())
        assertEquals(inBounds.sorted(), vehicleMarkers(map).map { (it.tag as AvailableVehicle).id }.sorted())

        val marker = vehicleMarkers(map).first { (it.tag as AvailableVehicle).id == "v-berlin-1" }
        // Calls the click handler directly instead of tapping the map view.
        fragment(activity).onMarkerClick(marker)
        // Waits for the selection event before reading the sheet.
        waitFor { event(AnalyticsEvent.VehicleSelected) != null }

        val sheet = BottomSheetBehavior.from(activity.findViewById<android.view.View>(R.id.bottom_sheet_vehicle))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("B-ZD 101", activity.findViewById<TextView>(R.id.bottom_sheet_vehicle_license_plate_textView).text.toString())
        assertEquals("87%", activity.findViewById<TextView>(R.id.bottom_sheet_vehicle_soc_textView).text.toString())
        assertEquals("Alexanderplatz 1, 10178 Berlin", activity.findViewById<TextView>(R.id.bottom_sheet_vehicle_position_textView).text.toString())
        // The event carries the selected vehicle's id under VehicleId's key.
        assertEquals("v-berlin-1", event(AnalyticsEvent.VehicleSelected)!![EventProperty.VehicleId.key])
    }

    @Test
    fun vehicleSelectedWithOwnLocationCarriesTheDistance() {
        // Grants permissions and a last known GPS position before launch, so the selection can
        // include a distance.
        grantLocation(52.5200, 13.4050)
        val activity = launch()
        val marker = vehicleMarkers(map(activity)).first { (it.tag as AvailableVehicle).id == "v-berlin-1" }
        fragment(activity).onMarkerClick(marker)

        // The distance key is added only when the own location is known, so the test waits for
        // that key, not just for the event.
        waitFor { event(AnalyticsEvent.VehicleSelected)?.containsKey(EventProperty.CustomerDistanceToVehicle.key) == true }
        val distance = event(AnalyticsEvent.VehicleSelected)!![EventProperty.CustomerDistanceToVehicle.key] as Double
        // A range is accepted instead of one exact value.
        assertTrue("distance $distance", distance in 500.0..700.0)
    }

    @Test
    fun nearestVehicleToTheOwnLocationIsZoomedTo() {
        logIn("rider@example.com", "rider-pass-1")
        // The own position is put close to a vehicle, so the first-position event must report a
        // distance under 300.
        grantLocation(52.5170, 13.3800)
        val map = map(launch())

        waitFor { event(AnalyticsEvent.FirstTimeCustomerPosition) != null }
        val distance = event(AnalyticsEvent.FirstTimeCustomerPosition)!![EventProperty.CustomerDistanceToNearestVehicle.key] as Double
        assertTrue("distance $distance", distance < 300.0)
        // The camera must end up showing both the own position and the second point.
        waitFor {
            val bounds = map.projection.visibleRegion.latLngBounds
            contains(bounds, 52.5170, 13.3800) && contains(bounds, 52.5163, 13.3777)
        }
    }

    @Test
    fun findMeSendsTheActionForTheSelectedVehicle() {
        logIn("rider@example.com", "rider-pass-1")
        val activity = launch()
        waitFor { activity.loadCustomer() != null }
        val marker = vehicleMarkers(map(activity)).first { (it.tag as AvailableVehicle).id == "v-berlin-1" }
        fragment(activity).onMarkerClick(marker)

        val findMe = activity.findViewById<MaterialLoadingButton>(R.id.map_find_me_button)
        // With a customer stored and a vehicle selected, find-me starts out enabled.
        assertTrue(findMe.isEnabled)
        tap(findMe)

        // The backend counts find-me calls per vehicle, and exactly one must arrive.
        waitFor { backend.seed.vehicles.first { it.id == "v-berlin-1" }.findMeCount == 1 }
        waitFor { event(AnalyticsEvent.VehicleFindMeExecuted) != null }
        // The button stays disabled right after sending.
        assertFalse(findMe.isEnabled)
        // Enabled again once the 10 s interval is over.
        DateTimeUtils.setCurrentMillisOffset(10_500)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(findMe.isEnabled)
    }

    @Test
    fun ownLocationWithLocationOffAsksForTheSettingsThenZoomsToTheLocation() {
        // Permission is granted but both providers are off, so the app must ask to change the
        // location settings.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = launch()

        tap(activity.findViewById(R.id.map_my_location_fab))
        // The settings request goes out as an intent sender with request code 3. The same code is
        // used below to deliver its result.
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(3, request.requestCode)

        // A position is made available only now, as if the user had just turned location on.
        grantLocation(52.4986, 13.4180)
        // RESULT_OK for request 3 stands for the settings being accepted. The app must then locate
        // the user and zoom in past 14.
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val map = map(activity)
        waitFor { contains(map.projection.visibleRegion.latLngBounds, 52.4986, 13.4180) && map.cameraPosition.zoom > 14f }
    }

    @Test
    fun ownLocationTaskThatFailedIsPassedOver() {
        var located = false
        // A failed task, here failing with a SecurityException, must not reach the callback.
        LocationTaskCompleteListener { located = true }.onComplete(Tasks.forException(SecurityException("no location permission")))
        assertFalse(located)
    }
}
