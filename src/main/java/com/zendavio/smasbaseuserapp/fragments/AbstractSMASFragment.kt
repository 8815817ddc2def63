/*
 * Gives fragments access to login state, secure preferences, JSON handling, logging, error
 * reporting, customer storage, analytics and stored objects by passing each call to the hosting
 * activity. Every helper goes through smasActivity(), so while the fragment is detached (no
 * activity) calls do nothing and queries return null or false. loadConfiguration is the exception:
 * it falls back to Configuration.createDefault(). runMethodsForTimings combines secure preferences
 * and Gson to choose between two callbacks from a stored timestamp.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.google.gson.Gson
import com.zendavio.androidtools.misc.SecurePreferences
import com.zendavio.smasbaseuserapp.activities.AbstractSMASActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.loadConfiguration
import com.zendavio.smasbaseuserapp.extensions.loadObject
import com.zendavio.smasbaseuserapp.extensions.saveObject
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.fragments.AbstractSMASClientFragment
import com.zendavio.smascorelib.utils.RequestParameter
import org.joda.time.DateTime

abstract class AbstractSMASFragment : AbstractSMASClientFragment() {

    fun hasLogin(): Boolean = smasActivity()?.hasLogin() ?: false

    fun securePreferences(): SecurePreferences? = smasActivity()?.securePreferences

    fun gson(): Gson? = smasActivity()?.gson()

    /**
     * Open so subclasses can supply the host differently; the nullable cast yields null while
     * detached and throws ClassCastException if the host is another activity type.
     */
    open fun smasActivity(): AbstractSMASActivity? = activity as AbstractSMASActivity?
    fun getRequestParameter(): RequestParameter? = smasActivity()?.requestParameter

    fun log(o: Any?) {
        smasActivity()?.let { activity ->
            activity.log(o)
        }
    }

    open fun onError(error: Throwable) {
        smasActivity()?.let { activity ->
            activity.onAPIError(error)
        }
    }

    fun isDev(): Boolean = smasActivity()?.isDev() ?: false

    fun loadCustomer(): Customer? = smasActivity()?.loadCustomer()
    fun saveCustomer(customer: Customer) {
        smasActivity()?.let { activity ->
            activity.saveCustomer(customer)
        }
    }

    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent) {
        smasActivity()?.let { activity ->
            activity.trackAnalyticsEvent(analyticsEvent)
        }
    }
    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent, properties: Map<String, Any>) {
        smasActivity()?.let { activity ->
            activity.trackAnalyticsEvent(analyticsEvent, properties)
        }
    }
    fun fetchAndUpdateAnalyticsCustomerData() {
        smasActivity()?.let { activity ->
            activity.fetchAndUpdateAnalyticsCustomerData()
        }
    }
    fun updateAnalyticsCustomerData(customer: Customer) {
        smasActivity()?.let { activity ->
            activity.updateAnalyticsCustomerData(customer)
        }
    }

    // Runs runWhenInInterval if the timestamp stored under lastTimestampKey lies within the last
    // intervalInSeconds seconds, otherwise (or on any error) runs runAfter.
    fun runMethodsForTimings(lastTimestampKey: String, intervalInSeconds: Int, runWhenInInterval: () -> Unit, runAfter: () -> Unit) {
        try {
            // A missing key gives a null string, which Gson turns into a null date; malformed JSON
            // throws and is swallowed below.
            val lastCheckDate: DateTime? = gson()?.fromJson(securePreferences()?.getString(lastTimestampKey, null), DateTime::class.java)
            // Example: interval 60 at 12:00:00 makes the threshold 11:59:00, so a stored 11:59:30
            // runs runWhenInInterval. A stored value exactly at 11:59:00 is not after the
            // threshold and falls through.
            if (lastCheckDate != null && DateTime.now().minusSeconds(intervalInSeconds).isBefore(lastCheckDate)) {
                runWhenInInterval()
                return
            }
        } catch (e: Exception) {
        }
        // Also reached when detached, and when runWhenInInterval itself throws, because that call
        // sits inside the try.
        runAfter()
    }

    fun saveObject(key: String, o: Any) {
        smasActivity()?.saveObject(key, o)
    }

    /**
     * Never null, so callers such as cityList can chain on it.
     */
    fun loadConfiguration(): Configuration = smasActivity()?.loadConfiguration() ?: Configuration.createDefault()
    /**
     * The list itself may still be null if the configuration has none.
     */
    fun cityList(): List<City>? = loadConfiguration().cities

    fun <T> loadObject(key: String, clazz: Class<T>): T? = smasActivity()?.loadObject(key, clazz)

}
