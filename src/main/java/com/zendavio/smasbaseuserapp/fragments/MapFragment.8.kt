package com.zendavio.smasbaseuserapp.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.clone
import com.zendavio.smasbaseuserapp.extensions.getCol
import com.zendavio.smasbaseuserapp.extensions.intersects
import com.zendavio.smasbaseuserapp.extensions.latLngBounds
import com.zendavio.smasbaseuserapp.utils.OnMapAndViewReadyListener
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smasbaseuserapp.utils.UndraggableBottomSheetBehavior
import com.zendavio.smasbaseuserapp.utils.entities.BusinessAreaHolder
import com.zendavio.smascorelib.apiCalls.fetchBusinessArea
import com.zendavio.smascorelib.entities.ListData
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlin.math.max
import org.joda.time.DateTime
import org.json.JSONObject

class MapFragment : AbstractTopSnackbarFragment(),
    GoogleMap.OnMarkerClickListener,
    OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {

    private var mGeoJsonLayer: GeoJsonLayer? = null
    private var currentRental: CurrentRental? = null

    private var vehicles: ArrayList<AvailableVehicle>? = null
    private var map: GoogleMap? = null
    private var selectedMarker: Marker? = null

    private var parkingMarker: Marker? = null
    private var reservedMarker: Marker? = null

    private var vehicleBottomSheetBehavior: BottomSheetBehavior<RelativeLayout>? = null
    private var reservedBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var ridingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null
    private var parkingBottomSheetBehavior: UndraggableBottomSheetBehavior<RelativeLayout>? = null

    private val vehicleMarkers = mutableMapOf<String, Marker>()

    /**
     * clears the map and the vehicle markers and, if they should be shown,
     * reloads the business areas for the currently visible map bounds
     */
    private fun clearMap() {
        // map.clear removes every marker, so the id-to-marker map is emptied with it to avoid
        // stale references.
        vehicleMarkers.clear()
        map?.clear()
        if (shouldShowBusinessAreas()) {
            // The bounds are null while the map has no projection, and then no areas are loaded.
            getCurrentMapBounds()?.let { loadAndShowBusinessAreasForCitiesInBounds(it) }
        }
    }

    /**
     * deselects the selected marker, forgets the parking and reserved markers
     * and hides all rental and vehicle bottom sheets, including the end rental bottom sheet
     */
    private fun hideRentalViewsAndDeselectMarker() {
        deselectMarker(true)
        // These references are only dropped here. The markers themselves stay on the map until it
        // is cleared.
        parkingMarker = null
        reservedMarker = null
        reservedBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        vehicleBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        ridingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        parkingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        hideEndRentalBottomSheet()
    }

    private fun getCurrentMapBounds() = map?.projection?.visibleRegion?.latLngBounds

    /**
     * A potentially intersection of the requested bounds of the map are the bounds of one or more business area(s)
     * Loads and displays business areas for intersecting cities
     */
    private fun loadAndShowBusinessAreasForCitiesInBounds(bounds: LatLngBounds) {
        // Only cities whose bounds intersect the visible region are loaded, each with its own
        // cache check or request.
        cityList()?.filter {
            it.latLngBounds().intersects(
                bounds
            )
        }
            ?.forEach(::loadAndShowBusinessArea)
    }

    /**
     * Business areas are shown only outside a rental, and only when zoomed to vehicle level or
     * when a marker is selected.
     */
    private fun shouldShowBusinessAreas() = (isMapOnVehicleZoom() || selectedMarker != null) && currentRental == null

    private fun loadAndShowBusinessArea(city: City) = loadBusinessArea(city, ::addBusinessAreaToMap)

    /**
     * request code 3: after returning from the location settings, triggers the my location action with a delay
     * request code 4: selects the marker of the vehicle that was returned in the result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // After returning from the location settings, the my-location action is retried
                // after 1000 ms.
                Handler().postDelayed(
                    {
                        onMyLocationFABClicked()
                    }, 1000L
                )
            }
        }
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra or an unavailable gson leaves nothing selected.
                data.getStringExtra("availableVehicle").let {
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
        // When no marker exists for the vehicle, the lambda is invoked at once: it appends the
        // vehicle to the list and adds its marker. If the map is not ready, addMarkerToMap yields
        // null and nothing is selected.
        vehicleMarkers[availableVehicle.id] ?: {
            vehicles?.add(availableVehicle)
            addMarkerToMap(availableVehicle)
        }().let {
            if (it != null) {
                onMarkerClick(it)
            }
        }
    }

    private fun loadBusinessArea(city: City, onSuccessFunction: (businessArea: String) -> Unit) {
        val holder = loadBusinessArea(city.id)
        try {
            // The cached area is reused only if the city's area was last updated before this
            // device fetched it. Otherwise, or if the check throws, the area is fetched again.
            if (holder != null && city.businessAreaUpdatedAt.isBefore(holder.fetchedAt)) {
                onSuccessFunction(holder.businessArea)
            } else {
                fetchBusinessArea(city.id, onSuccessFunction)

            }
        } catch (e: Exception) {
            fetchBusinessArea(city.id, onSuccessFunction)

        }
    }

    private fun fetchBusinessArea(cityId: String, onSuccessFunction: (businessArea: String) -> Unit) {
        smasActivity()?.fetchBusinessArea(
            cityId,
            {
                // The result is cached before it is handed on, so a later load for the same city
                // can skip the request.
                onBusinessAreFetched(cityId, it)
                onSuccessFunction(it)
            },
            ::onError
        )
    }

    /**
     * The key must match the one loadBusinessArea(cityId) reads, giving one entry per city.
     */
    private fun saveBusinessArea(businessAreaHolder: BusinessAreaHolder) = saveObject(
        "ba-" + businessAreaHolder.cityId,
        businessAreaHolder
    )

    private fun loadBusinessArea(cityId: String) =
        loadObject("ba-" + cityId, BusinessAreaHolder::class.java)

    private fun onBusinessAreFetched(cityId: String, result: String) {
        // This local fetch time is what later loads compare against the city's
        // businessAreaUpdatedAt.
        val fetchedAt = DateTime.now()
        saveBusinessArea(
            BusinessAreaHolder(
                fetchedAt,
                result,
                cityId
            )
        )
    }

    private fun addBusinessAreaToMap(result: String) {
        val geoJSONObject = JSONObject(result)
        // Only the latest layer is kept in this field. Layers added for other cities stay on the
        // map until the map is cleared.
        mGeoJsonLayer = GeoJsonLayer(map, geoJSONObject)
        mGeoJsonLayer?.let { layer ->
            smasActivity()?.let { activity ->
                val polygonStyle = layer.defaultPolygonStyle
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

    private fun applyStyleToFeaturePolygon(
        defaultPolygonStyle: GeoJsonPolygonStyle,
        feature: GeoJsonFeature
    ) {
        try {
            // Each feature gets its own copy, so per-feature colours do not leak into the shared
            // default style.
            val polygonStyle = defaultPolygonStyle.clone()
            // The clone is attached before any property is parsed. A feature with a missing or
            // unparsable fill, stroke or width keeps the default values for the fields not yet
            // set, because the exception is caught below.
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
        // Clearing first drops old markers and their entries in vehicleMarkers, so a reload does
        // not duplicate them. It also redraws business areas.
        clearMap()
        vehicles = result.data
        result.data.forEach(::addMarkerToMap)
        // Location permission is asked only on the first load, not on every sync.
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
                .zIndex(1f)
                .anchor(0.5f, 1f)
        )?.apply {
            tag = vehicle
            // Markers are keyed by vehicle id, so a vehicle returned by request code 4 reuses its
            // existing marker.
            vehicleMarkers[vehicle.id] = this
        }

    private fun hideProgressBar() {
        try {
            // requireView throws once the fragment has no view. A late callback then leaves the
            // progress bar untouched instead of crashing.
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
    private fun isLocationEnabled(): Boolean {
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
    private fun zoomToMarkers(latLngList: List<LatLng>, padding: Int = 200, animationDuration: Int = 500) {
        // A single point is centred at zoom 16 or the current zoom, whichever is higher. At zoom
        // 12 it goes to 16, and at 18 it stays 18. An empty list reaches the bounds builder, which
        // throws when no point was included.
        if (latLngList.size == 1) {
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLngList[0], max(
                        16f,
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

}
