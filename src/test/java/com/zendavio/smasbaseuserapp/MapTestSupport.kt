/*
 * Shared helpers for map tests: starting the app as the launcher does, storing a login or GPS
 * position before start, and reading back the map, menus and views. Markers and polygons are read
 * by reflection from private fields named markers and polygons on the GoogleMap class on the test
 * classpath. If that class has no such fields, these helpers throw. Most helpers wait with
 * TestSupport.waitFor or idle the main looper, so asynchronous work has finished before anything
 * is read.
 */
package com.zendavio.smasbaseuserapp

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.zendavio.androidtools.misc.SecurePreferences
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The map screen in tests and in StartApp: started as the launcher starts it, and read back. */
object MapTestSupport {

    /** The manifest's launcher activity, started with the launcher's intent, until the map has its markers. */
    fun launch(): MapActivity {
        // The launcher intent names the start activity. It is loaded by name and must be a
        // MapActivity, or the cast fails.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as MapActivity
        // Waits first for the map view and then for at least one marker, so callers can read
        // markers straight away.
        waitFor { activity.findViewById<MapView>(R.id.main_mapView) != null }
        waitFor { markers(map(activity)).isNotEmpty() }
        return activity
    }

    /** Stores a login as LoginActivity does; the app fetches its token with it. */
    fun logIn(email: String, password: String) {
        // Only the username and password are written here. No token or customer is fetched until
        // the app starts.
        SecurePreferences(app).edit().putString("username", email).putString("password", password).commit()
    }

    /**
     * Grants both location permissions, enables GPS and sets its last known position, stamped with
     * the current time.
     */
    fun grantLocation(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    fun map(activity: MapActivity): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync calls back later, so the captured map is polled until it arrives.
        activity.findViewById<MapView>(R.id.main_mapView).getMapAsync { map = it }
        waitFor { map != null }
        return map!!
    }

    @Suppress("UNCHECKED_CAST")
    fun markers(map: GoogleMap): List<Marker> =
            (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as Map<Marker, *>).keys.toList()

    @Suppress("UNCHECKED_CAST")
    fun polygons(map: GoogleMap): List<Polygon> =
            (GoogleMap::class.java.getDeclaredField("polygons").apply { isAccessible = true }.get(map) as List<Polygon>).toList()

    /**
     * An inclusive box test on the corner coordinates, which assumes southwest longitude is not
     * greater than northeast longitude. For bounds 52.5..52.6 by 13.3..13.5, the point 52.52,
     * 13.40 is inside.
     */
    fun contains(bounds: LatLngBounds, latitude: Double, longitude: Double) =
            latitude in bounds.southwest.latitude..bounds.northeast.latitude &&
                    longitude in bounds.southwest.longitude..bounds.northeast.longitude

    /**
     * Only markers tagged with an AvailableVehicle count. City markers and untagged markers are
     * left out.
     */
    fun vehicleMarkers(map: GoogleMap) = markers(map).filter { it.tag is AvailableVehicle }

    fun sideMenu(activity: MapActivity): List<String> {
        val menu = activity.findViewById<NavigationView>(R.id.map_navigationView).menu
        // Hidden items are skipped, so the list holds only the titles a user can see.
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    fun toolbarMenu(activity: MapActivity): List<String> {
        val menu = activity.findViewById<Toolbar>(R.id.map_toolbar).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** Taps a button; a MaterialLoadingButton passes clicks to the button inside it. */
    fun tap(view: View) {
        // first() throws if the loading button has no MaterialButton child.
        val target = if (view is MaterialLoadingButton) (0 until view.childCount).map { view.getChildAt(it) }
                .first { it is MaterialButton } else view
        target.performClick()
        // Runs queued main-thread work, so the click's effects are in place on return.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The texts on screen: every shown TextView with text inside the window, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        // A view that is not shown, or that has no part inside the window, gives nothing, and its
        // children are not visited.
        !view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        // Blank and null texts are dropped.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Labels a marker by what its tag holds. Any other tag falls back to the position alone.
     */
    fun describe(marker: Marker): String = when (val tag = marker.tag) {
        is AvailableVehicle -> "vehicle ${tag.licensePlate} (${tag.formattedName}) at ${marker.position.latitude},${marker.position.longitude}"
        is City -> "city ${tag.name} at ${marker.position.latitude},${marker.position.longitude}"
        else -> "marker at ${marker.position.latitude},${marker.position.longitude}"
    }
}
