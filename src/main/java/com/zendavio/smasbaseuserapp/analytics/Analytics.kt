/*
 * Forwards each analytics call to every registered provider, in list order. The class keeps no
 * state beyond that list, so a provider added after onCreate gets no create call unless onCreate
 * runs again. No method catches exceptions, so a throwing provider stops the loop and later
 * providers miss that call.
 */
package com.zendavio.smasbaseuserapp.analytics

import android.content.Context
import com.zendavio.smascorelib.entities.customer.Customer

class Analytics {
    /**
     * Public and mutable, so callers may also edit or replace the list directly; its order is the
     * dispatch order.
     */
    var analyticsProviders: MutableList<AnalyticsProvider> = arrayListOf()

    fun onCreate(context: Context) {
        analyticsProviders.forEach {
            it.create(context)
        }
    }

    fun updateCustomerData(context: Context, customer: Customer, firstTime: Boolean) {
        analyticsProviders.forEach {
            it.updateCustomerData(context, customer, firstTime)
        }
    }

    fun incrementCustomerProperty(context: Context, analyticsProperty: String, value: Int) {
        analyticsProviders.forEach {
            it.incrementCustomerProperty(context, analyticsProperty, value)
        }
    }

    fun logout(context: Context) {
        analyticsProviders.forEach {
            it.logout(context)
        }
    }

    /**
     * Properties default to an empty map and are passed on to each provider unchanged.
     */
    fun trackEvent(context: Context, analyticsEvent: AnalyticsEvent, properties: Map<String, Any> = emptyMap()) {
        analyticsProviders.forEach {
            it.trackEvent(context, analyticsEvent, properties)
        }
    }

    fun flush(context: Context) {
        analyticsProviders.forEach {
            it.flush(context)
        }
    }

    fun addProvider(analyticsProvider: AnalyticsProvider) {
        analyticsProviders.add(analyticsProvider)
    }
}
