/*
 * Retrofit interface with one GET on the relative path json, emitting GeoIpResponse objects.
 */
package com.ixsafen.android.sdk.capture.network

import com.ixsafen.android.sdk.capture.ui.country_selection.GeoIpResponse

import io.reactivex.Observable

import retrofit2.http.GET

interface GeoIpApi {
    @GET("json")
    fun getLocation(): Observable<GeoIpResponse>
}
