/*
 * Names customer attributes for analytics; toString returns the key, so an entry placed in a
 * string template yields its display text.
 */
package com.zendavio.smasbaseuserapp.analytics

enum class CustomerProperty(val key: String) {

    CreditAmount("Credit Amount"),
    ReceiveMarketingMessages("Receive Marketing Messages"),
    ShareReferralCodeClicks("Share Referral Code Clicks"),
    CreditCardValidThrough("Credit Card Valid Through"),
    ZIP("ZIP"),
    CityEnteredByUser("City (entered by User)"),
    RentalsTotalCount("Rentals Total Count"),
    RentalsNoShowCount("Rentals No Show Count"),
    RentalsCanceledCount("Rentals Canceled Count"),
    RentalsSuccessfulCount("Rentals Successful Count"),
    RentalsTotalDuration("Rentals Total Duration"),
    RentalsRidingDuration("Rentals Riding Duration"),
    RentalsParkingDuration("Rentals Parking Duration");

    /**
     * String templates such as the one in creditAmountWithCurrencyCode depend on this override.
     */
    override fun toString(): String = key

    companion object {
        /**
         * With "EUR" this yields "Credit Amount (EUR)", a plain String of the kind
         * incrementCustomerProperty accepts.
         */
        fun creditAmountWithCurrencyCode(currencyCode: String) = "$CreditAmount ($currencyCode)"
    }
}
