/*
 * Contract that Analytics forwards each call to, with the Context passed on every call.
 */
package com.zendavio.smasbaseuserapp.analytics

import android.content.Context
import com.zendavio.smascorelib.entities.customer.Customer

interface AnalyticsProvider {

    fun create(context: Context)

    /**
     * Analytics always passes firstTime explicitly, so this default applies only to direct callers
     * of a provider.
     */
    fun updateCustomerData(context: Context, customer: Customer, firstTime: Boolean = false)

    fun incrementCustomerProperty(context: Context, analyticsProperty: String, value: Int)

    fun logout(context: Context)

    fun trackEvent(context: Context, analyticsEvent: AnalyticsEvent, properties: Map<String, Any> = emptyMap())

    fun flush(context: Context)
}
