/*
 * Places a city's marker on a Google map from a Glide image load. When the image arrives, it is
 * scaled to a square bitmap and added as the marker icon, tagged with the city. On a null image or
 * a failed load, the fragment's default city marker is used instead. Both callbacks return true,
 * which tells Glide the result is handled so it does not set the resource on the target itself.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.zendavio.androidtools.GeneralTools
import com.zendavio.smasbaseuserapp.extensions.latLng
import com.zendavio.smasbaseuserapp.extensions.toBitmap
import com.zendavio.smascorelib.entities.city.City

class CityMarkerRequestListener(
        private val city: City,
        private val glide: RequestManager,
        private val map: GoogleMap,
        private val fragment: MapFragment
) : RequestListener<Drawable> {

    override fun onResourceReady(resource: Drawable?, model: Any?,
            target: Target<Drawable>?, dataSource: DataSource?,
            isFirstResource: Boolean): Boolean {

        // Marker work is posted to the activity's UI thread; requireActivity throws if the
        // fragment is no longer attached.
        fragment.requireActivity().runOnUiThread {

            if (resource == null) {

                fragment.createDefaultCityMarkerOnMap(map, city)

            } else {

                // add marker
                val sizePixel = GeneralTools.convertDpToPixel(CUSTOM_CITY_MARKER_SIZE_IN_DP, fragment.context).toInt()
                val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                        resource.toBitmap(sizePixel, sizePixel))

                val markerOptions = MarkerOptions().position(city.latLng())
                        .anchor(CITY_MARKER_ANCHOR_X, CITY_MARKER_ANCHOR_Y)
                        .icon(bitmapDescriptor)

                val marker = map.addMarker(markerOptions)

                // set city as marker tag
                marker.tag = city
            }
        }

        return true
    }

    override fun onLoadFailed(e: GlideException?, model: Any?,
            target: Target<Drawable>?, isFirstResource: Boolean): Boolean {

        // fall back to default marker
        fragment.createDefaultCityMarkerOnMap(map, city)

        return true
    }
}
