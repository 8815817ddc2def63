/*
 * Sends analytics calls to the Mixpanel library through one client, which is created lazily from
 * the stored token on first use and then reused. Each public method gets the client through
 * getInstance, runs one Mixpanel operation and swallows any exception, so an analytics failure
 * never reaches the caller. For customer data, the companion helpers flatten the customer into one
 * property map. That map is built from profile fields, credit balances, statistics and card
 * expiry, and updateCustomerData sends it to the people profile.
 */
package com.zendavio.smasbaseuserapp.analytics

import android.content.Context
import com.zendavio.smascorelib.entities.customer.Customer
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class MixpanelProvider(var token: String) : AnalyticsProvider {

    /**
     * Stays null until getInstance first succeeds, and logout does not clear it.
     */
    private var mixpanelInstance: MixpanelAPI? = null

    /**
     * Creates the client only when none is cached, so the token is read once and a later change to
     * token does not affect an existing client.
     */
    private fun getInstance(context: Context): MixpanelAPI? {
        if (mixpanelInstance == null) {
            mixpanelInstance = MixpanelAPI.getInstance(context, token)
		}
        return mixpanelInstance
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC functions //////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	override fun create(context: Context) {
        try {
            // Only warms up the client and discards the result, so later calls reuse it.
            getInstance(context)
        } catch (e: Exception) {
            // catch exceptions
        }
	}

    override fun trackEvent(context: Context, analyticsEvent: AnalyticsEvent, properties: Map<String, Any>) {
        try {
            getInstance(context)?.trackMap(analyticsEvent.key, properties)
        } catch (e: Exception) {
            // catch exceptions
        }
    }

    override fun incrementCustomerProperty(context: Context, analyticsProperty: String, value: Int) {
        try {
            // Mixpanel's increment takes a Double, so the Int is widened, for example 3 becomes
            // 3.0.
            getInstance(context)?.people?.increment(analyticsProperty, value.toDouble())
        } catch (e: Exception) {
            // catch exceptions
        }
    }

    override fun flush(context: Context) {
        try {
            getInstance(context)?.flush()
        } catch (e: Exception) {
            // catch exceptions
        }
    }

    override fun logout(context: Context) {
        try {
            // reset clears the identity Mixpanel stores on the device, so events after logout are
            // not tied to the previous customer.
            getInstance(context)?.reset()
        } catch (e: Exception) {
            // catch exceptions
        }
    }

    override fun updateCustomerData(context: Context, customer: Customer, firstTime: Boolean) {
        try {
            val instance = getInstance(context)

            // link the customer ID to the current distinct ID on first update
            if (firstTime) {
                instance?.alias(customer.id, null)
            }
            // Uses the client's own distinct ID, so the profile matches the identity events are
            // tracked under, and identify runs before setMap so the properties go to that ID.
            instance?.people?.identify(instance.distinctId)
            instance?.people?.setMap(generateFullCustomerPropertiesMap(customer))
        } catch (e: Exception) {
            // catch exceptions
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER functions ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        /**
         * A null customer gives an empty map. The four maps are joined with +, so on a duplicate
         * key the later map wins, for example a statistics key equal to "id" would replace the
         * profile id.
         */
        fun generateFullCustomerPropertiesMap(customer: Customer?): Map<String, Any> {
            var customerPropertiesMap = mapOf<String, Any>()
            if (customer != null) {
                customerPropertiesMap = generateCustomerMap(customer) +
                        generateCustomerCreditsMap(customer) +
                        generateCustomerStatisticsMap(customer) +
                        generateCustomerCreditCardMap(customer)
            }

            return customerPropertiesMap.toMap()
        }

        /**
         * Keys starting with $ are Mixpanel's reserved people properties. mapNotNull drops every
         * pair whose value is null, so a customer without a gender simply has no "$gender" key.
         */
        private fun generateCustomerMap(customer: Customer): Map<String, Any> {
            return listOf(
                "id" to customer.id,
                "\$email" to customer.email,
                CustomerProperty.ReceiveMarketingMessages.key to customer.isReceiveMarketingMessages,
                "\$first_name" to customer.firstName,
                "\$last_name" to customer.lastName,
                "\$phone" to customer.mobileNumber,
                "\$gender" to customer.gender?.name,
                CustomerProperty.ZIP.key to customer.addressZip,
                CustomerProperty.CityEnteredByUser.key to customer.addressCity
            ).mapNotNull { p -> p.second?.let { p.first to it } }
                    .toMap()
        }

        /**
         * Produces one entry per credit: a credit with a currency gets a key built from its code,
         * and one without gets the generic CreditAmount key. associate keeps the last value for a
         * repeated key, so two credits in the same currency leave only the later amount.
         */
        fun generateCustomerCreditsMap(customer: Customer): Map<String, Any> {
            with(customer.creditList) {
                return associate { credit ->
                    (credit.currency?.let { CustomerProperty.creditAmountWithCurrencyCode(it.code) } ?: CustomerProperty.CreditAmount.key) to credit.totalRemaining.amount
                }
            }
        }

        private fun generateCustomerStatisticsMap(customer: Customer): Map<String, Any> {
            with(customer.statistics) {
                // Null statistics give an empty map.
                return this?.let { it.createAnalyticsMap() } ?: mapOf()
            }
        }

        /**
         * Produces the single valid-through entry only when the last four digits, month and year
         * are all present, and otherwise returns an empty map.
         */
        fun generateCustomerCreditCardMap(customer: Customer): Map<String, Any> {
            with(customer.payment?.stripe?.creditCard) {
                val expiryMonth = this?.expiryMonth
                val expiryYear = this?.expiryYear
                return if (this?.lastFourDigits != null && expiryMonth != null && expiryYear != null) {

                    // Midnight on the 1st of the expiry month in the device's default zone. It is
                    // converted to UTC before formatting, so the printed hour or day can differ
                    // from local time, and the pattern has no zone suffix.
                    var creditCardValidThroughDateTime = DateTime(expiryYear, expiryMonth, 1, 0, 0, DateTimeZone.getDefault())
                    // Example: month 2 of a non-leap year starts at the 1st 00:00, plus one month
                    // gives the 1st of month 3, and minus one second gives 23:59:59 on the 28th.
                    creditCardValidThroughDateTime = creditCardValidThroughDateTime
                            .plusMonths(1)
                            .minusSeconds(1) // last second of the last day of the expiry month

                    // save dates as ISO 8601, UTC tz
                    mapOf(CustomerProperty.CreditCardValidThrough.key
                            to DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
                            .print(creditCardValidThroughDateTime.toDateTime(DateTimeZone.UTC)))
                } else {
                    mapOf()
                }
            }
        }
    }
}
