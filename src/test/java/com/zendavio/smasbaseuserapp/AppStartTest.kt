/*
 * Checks what application startup leaves in place: the class of the analytics object, the base URL
 * and headers of the request parameter, and the rental notification channel. The header keys are
 * compared as an ordered list, so adding, dropping or reordering a header breaks this test.
 * Accept-Language is built from the default locale as language, a hyphen and country, for example
 * en-US.
 */
package com.zendavio.smasbaseuserapp

import android.app.NotificationManager
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.application.CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun onCreateSetsUpAnalyticsRequestHeadersAndNotificationChannel() {
        // The comparison is on the exact class, so a subclass would fail it.
        assertTrue(app.analytics.javaClass == com.zendavio.smasbaseuserapp.analytics.Analytics::class.java)

        val parameter = app.requestParameter
        assertEquals(app.getString(R.string.base_url), parameter.baseUrl)
        val locale = Locale.getDefault()
        assertEquals("1.0.0", parameter.headers["X-SMAS-AppVersion"])
        assertEquals(locale.language + "-" + locale.country, parameter.headers["Accept-Language"])
        assertEquals(app.getString(R.string.base_app_version_name), parameter.headers["X-SMAS-BaseAppVersion"])
        assertEquals("android", parameter.headers["X-SMAS-OS"])
        assertEquals(listOf("X-SMAS-AppVersion", "Accept-Language", "X-SMAS-BaseAppVersion", "X-SMAS-OS",
                "X-SMAS-OSVersion", "X-SMAS-DeviceBrand", "X-SMAS-DeviceModel"), parameter.headers.keys.toList())

        val channel = app.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
        assertFalse(channel.shouldVibrate())
        // A null sound together with vibration off means the channel alerts silently.
        assertEquals(null, channel.sound)

        // Flags off: no crash reports started, not a development build.
        assertFalse(app.isDev())
        assertTrue(ShadowLog.getLogsForTag("Fabric").isEmpty())
    }
}
