/*
 * Waits for two separate events on a MapView, its first layout with a non-zero size and the
 * callback from getMapAsync, and forwards the map once both have happened, in either order. Each
 * event records its own state and then calls fireIfReady, so whichever event comes second triggers
 * the listener, and the listener runs once.
 */
package com.zendavio.smasbaseuserapp.utils

import android.view.ViewTreeObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback

/**
 * Tells the listener once both the map view has been laid out (so camera bounds can be applied)
 * and its map is ready.
 */
class OnMapAndViewReadyListener(
    private val mapView: MapView,
    private val listener: OnGlobalLayoutAndMapReadyListener
) : ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    interface OnGlobalLayoutAndMapReadyListener {
        fun onMapReady(googleMap: GoogleMap?)
    }

    private var isViewReady = false
    private var googleMap: GoogleMap? = null

    init {
        if (mapView.width != 0 && mapView.height != 0) {
            isViewReady = true
        } else {
            mapView.viewTreeObserver.addOnGlobalLayoutListener(this)
        }
        mapView.getMapAsync(this)
    }

    override fun onGlobalLayout() {
        // Layout passes with zero width or height are ignored, and the listener stays registered
        // for the next pass.
        if (mapView.width == 0 || mapView.height == 0) return
        mapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        isViewReady = true
        fireIfReady()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        fireIfReady()
    }

    private fun fireIfReady() {
        if (isViewReady && googleMap != null) listener.onMapReady(googleMap)
    }
}
