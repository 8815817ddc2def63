/*
 * Application class that, on creation, starts crash reporting, analytics, the shared request
 * parameters and the current-rental notification channel, in that order. initAnalytics builds
 * analytics before analytics.onCreate is called. The public track and flush methods delegate to
 * analytics, so they must not run before onCreate has assigned it. Crashlytics starts only outside
 * development and when its resource flag enables it, while the fake-data library is initialized
 * only in development.
 */
package com.zendavio.smasbaseuserapp.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.crashlytics.android.Crashlytics
import com.zendavio.androidtools.ApplicationTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.Analytics
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.MixpanelProvider
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smascorelib.application.SMASClientApplication
import com.zendavio.smascorelib.utils.RequestParameter
import com.mooveit.library.Fakeit
import io.fabric.sdk.android.Fabric
import java.util.Locale

/**
 * Unique ID for CURRENT RENTAL notification channel.
 */
const val CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID = "current_rental"

/**
 * Unique ID for CURRENT RENTAL notification.
 */
const val CURRENT_RENTAL_NOTIFICATION_ID = 4893

class SMASApplication : SMASClientApplication() {

    /**
     * lateinit, so touching it before initAnalytics runs in onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analytics: Analytics
    var configFetched = false


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE ///////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate() {
        super.onCreate()

        // Both conditions must hold: not a development build, and crash reporting enabled in
        // resources.
        if (!isDev() && resources.getBoolean(R.bool.crashlytics_enabled)) {
            Fabric.with(this, Crashlytics())
            // Called only after Fabric.with has started Crashlytics, so the extra key can be set
            // on a running kit.
            enrichCrashlytics()
        }

        // initialize the analytics system
        initAnalytics()
        // Must follow initAnalytics, which assigns the lateinit field used here.
        analytics.onCreate(this)

        // initialize the RequestParameter with the server URL
        val locale = Locale.getDefault()
        requestParameter = RequestParameter(getString(R.string.base_url))
        // Headers are chained onto the same object. Accept-Language joins language and country
        // with a dash, so German in Germany gives "de-DE", and an empty country leaves a trailing
        // dash such as "de-".
        requestParameter
                .addHeader("X-SMAS-AppVersion", ApplicationTools.getVersionName(this))
                .addHeader("Accept-Language", locale.language + "-" + locale.country)
                .addHeader("X-SMAS-BaseAppVersion", getString(R.string.base_app_version_name))
                .addHeader("X-SMAS-OS", "android")
                .addHeader("X-SMAS-OSVersion", Build.VERSION.RELEASE)
                .addHeader("X-SMAS-DeviceBrand", Tools.deviceBrand)
                .addHeader("X-SMAS-DeviceModel", Tools.deviceModel)

        if (isDev()) {
            // The fake-data generator is set up only in development builds.
            Fakeit.init()
        }

        // Runs on every launch; creating a channel whose ID already exists does not add a second
        // channel.
        createCurrentRentalNotificationChannel()
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC functions ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    fun isDev(): Boolean = resources.getBoolean(R.bool.in_development)

    /**
     * Overload for events without properties; analytics decides what it sends.
     */
    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent) {
        analytics.trackEvent(this, analyticsEvent)
    }

    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent, properties: Map<String, Any>) {
        analytics.trackEvent(this, analyticsEvent, properties)
    }

    fun flushAnalytics() {
        // Asks every registered provider path in analytics to send queued data now rather than
        // waiting.
        analytics.flush(this)
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER functions ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private fun initAnalytics() {
        analytics = Analytics()

        // initialize Mixpanel if a token is supplied
        val mixpanelToken = getString(R.string.mixpanel_token)
        // With a blank token no Mixpanel provider is registered, so analytics calls have no
        // Mixpanel target.
        if (mixpanelToken.isNotBlank()) {
            analytics.addProvider(MixpanelProvider(mixpanelToken))
        }
    }

    private fun enrichCrashlytics() {
        try {
            // Any failure while tagging the version is ignored so app startup continues.
            Crashlytics.setString("BaseApp-Version", getString(R.string.base_app_version_name))
        } catch (e: Exception) {
            // catch exceptions
        }
    }

    private fun createCurrentRentalNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val descriptionText = getString(R.string.notification_channel_desc)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableVibration(false)
                // Together with disabled vibration, a null sound makes notifications on this
                // channel silent.
                setSound(null, null)
            }
            // getSystemService may return null, so the channel is created only when a manager is
            // available.
            val notificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
