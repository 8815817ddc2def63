/*
 * Assembles the Retrofit client for the IP geolocation service and derives a GeoIpApi from it.
 * Callers pass the result of provideGeoIpRetrofit into provideGeoIpApi, and both methods are open
 * so a subclass can replace either step.
 */
package com.ixsafen.android.sdk.capture.network

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.ixsafen.android.sdk.capture.ui.country_selection.GeoIpResponse
import com.ixsafen.android.sdk.capture.utils.TestExtensions

import io.reactivex.Observable

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class NetworkModule {

    // Under tests a stub that always fails is returned instead of a real network client
    open fun provideGeoIpApi(retrofit: Retrofit): GeoIpApi = if (!TestExtensions.isRunningTest()) {
        retrofit.create(GeoIpApi::class.java)
    } else {
        object : GeoIpApi {
            override fun getLocation(): Observable<GeoIpResponse> {
                // Subscribers receive onError at once with a message-less Throwable, and no
                // request is sent.
                return Observable.error(Throwable())
            }
        }
    }

    /**
     * Requests go to the base URL from NetworkConstants, with basic request logging and a retry
     * when a connection fails.
     */
    open fun provideGeoIpRetrofit(): Retrofit {
        val logInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val httpClient = OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .retryOnConnectionFailure(true)
                .build()

        // Lenient Gson lets the converter accept slightly malformed JSON replies.
        val gson = GsonBuilder()
                .setLenient()
                .create()

        return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .baseUrl(NetworkConstants.GEO_IP_API_BASE_URL)
                .build()
    }
}
