/*
 * Names the properties attached to tracked events. As in CustomerProperty, toString returns the
 * key, so entries read as their display text in string templates.
 */
package com.zendavio.smasbaseuserapp.analytics

enum class EventProperty(val key: String) {
    /**
     * Key comes from CUSTOMER_CREDIT_AMOUNT_BASE in AnalyticsEvent.kt.
     */
    CustomerCreditAmount(CUSTOMER_CREDIT_AMOUNT_BASE),
    CustomerDistanceToVehicle("Customer Distance To Vehicle"),
    CustomerDistanceToNearestVehicle("Customer Distance To Nearest Vehicle"),
    RegistrationCode("Registration Code"),
    VehicleId("Vehicle Id"),
    VehicleLicensePlate("Vehicle License Plate"),
    VehicleStateOfCharge("Vehicle State Of Charge"),
    VehicleLatitude("Vehicle Latitude"),
    VehicleLongitude("Vehicle Longitude"),
    RentalDrivenDistance("Rental Driven Distance"),
    RentalRidingDuration("Rental Riding Duration"),
    RentalParkingDuration("Rental Parking Duration"),
    RentalActualPrice("Rental Actual Price"),
    RentalTotalPrice("Rental Total Price"),
    RentalCreditsUsed("Rental Credits Used");

    override fun toString(): String = key

    companion object {
        /**
         * Interpolation calls toString, so "USD" yields "Customer Credit Amount (USD)".
         */
        fun customerCreditAmountWithCurrencyCode(currencyCode: String) = "$CustomerCreditAmount ($currencyCode)"
    }
}
