/*
 * Helpers the app's Robolectric tests share: the running SMASApplication, moving its requests to a
 * local BackendServer, pumping the main looper until a condition holds, and recording analytics
 * events. startBackend() must run before an activity's first request, because only the
 * RequestParameter set by pointAppAt() carries the server's address.
 */
package com.zendavio.smasbaseuserapp

import android.content.Context
import android.os.Looper
import com.zendavio.backendstub.BackendServer
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.AnalyticsProvider
import com.zendavio.smasbaseuserapp.application.SMASApplication
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.utils.RequestParameter
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the app's tests: the application, the backend stand-in, and waiting for API calls
 * (they run on Schedulers.io and answer on the main looper).
 */
object TestSupport {

    /**
     * Throws ClassCastException when the test's application is not an SMASApplication.
     */
    val app: SMASApplication get() = RuntimeEnvironment.getApplication() as SMASApplication

    /** Starts the backend stand-in on a free port and points the app at it; stop() it after the test. */
    fun startBackend(): BackendServer = BackendServer().start().also { pointAppAt(it.baseUrl) }

    /** Replaces the app's RequestParameter by one for baseUrl with the same headers. */
    fun pointAppAt(baseUrl: String) {
        // Read from the current parameter before it is replaced, so headers the app set earlier
        // carry over to the new base URL.
        val headers = app.requestParameter.headers
        app.requestParameter = RequestParameter(baseUrl).apply { headers.forEach { (name, value) -> addHeader(name, value) } }
    }

    /** Runs the main looper until condition holds; fails after timeoutMillis. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // fail() throws AssertionError, which ends the loop; the condition is checked after
            // each idle and before the clock, so a condition met right at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMillis ms")
            // Gives the background threads time to answer before the next idle runs the callbacks
            // they posted.
            Thread.sleep(20)
        }
    }

    /** Adds an analytics provider to the app that records each tracked event with its properties. */
    fun recordAnalytics(): MutableList<Pair<AnalyticsEvent, Map<String, Any>>> {
        // A synchronized list, so appends from the provider and reads taken under the list's lock
        // cannot interleave; callers that iterate it must lock it, as ScanCodeTest does.
        val events = java.util.Collections.synchronizedList(mutableListOf<Pair<AnalyticsEvent, Map<String, Any>>>())
        app.analytics.addProvider(object : AnalyticsProvider {
            override fun create(context: Context) {}
            override fun updateCustomerData(context: Context, customer: Customer, firstTime: Boolean) {}
            override fun incrementCustomerProperty(context: Context, analyticsProperty: String, value: Int) {}
            override fun logout(context: Context) {}
            override fun trackEvent(context: Context, analyticsEvent: AnalyticsEvent, properties: Map<String, Any>) {
                // Keeps every call in call order, duplicates included.
                events += analyticsEvent to properties
            }
            override fun flush(context: Context) {}
        })
        return events
    }
}
