/*
 * Turns vehicles, customer statistics and customer credits into flat string-keyed maps for
 * analytics events, and converts a Position into a map LatLng. Each vehicle map starts from
 * createBasicAnalyticsMap and adds its own keys with map plus, so every vehicle event carries the
 * id and licence plate entries. Customer statistics take their keys from CustomerProperty instead.
 */
package com.zendavio.smasbaseuserapp.analytics

import com.google.android.gms.maps.model.LatLng
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatistics
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import com.zendavio.smascorelib.entities.vehicle.BasicVehicle
import com.zendavio.smascorelib.entities.vehicle.Position
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle

/**
 * Keys come from EventProperty, so the vehicle fields use the same names in every event.
 */
fun BasicVehicle.createBasicAnalyticsMap(): Map<String, Any> =
    mapOf(
        EventProperty.VehicleId.key to id,
        EventProperty.VehicleLicensePlate.key to licensePlate
    )

/**
 * Gives five entries: the two basic ones plus charge, latitude and longitude. Latitude and
 * longitude come from the vehicle's own fields, not from currentPosition.
 */
fun AvailableVehicle.createAnalyticsMap(): Map<String, Any> {
    // On a duplicate key, `+` keeps the right-hand value. These keys do not overlap the basic
    // ones.
    return this.createBasicAnalyticsMap() + mapOf(
        EventProperty.VehicleStateOfCharge.key to stateOfCharge,
        EventProperty.VehicleLatitude.key to latitude,
        EventProperty.VehicleLongitude.key to longitude
    )
}

fun RentalVehicle.createAnalyticsMap(): Map<String, Any> {
    // The location reported is where the rental vehicle was picked up.
    return this.createBasicAnalyticsMap() + mapOf(
        EventProperty.VehicleLatitude.key to pickUpPosition.latitude,
        EventProperty.VehicleLongitude.key to pickUpPosition.longitude
    )
}

/**
 * Drops formattedAddress; only the coordinates reach the LatLng.
 */
fun Position.latLng() = LatLng(latitude, longitude)

/**
 * One entry per statistic, seven in all; the counts and durations go in as the raw Ints.
 */
fun CustomerStatistics.createAnalyticsMap(): Map<String, Any> =
    mapOf(
        CustomerProperty.RentalsTotalCount.key to rentalsTotalCount,
        CustomerProperty.RentalsNoShowCount.key to rentalsNoShowCount,
        CustomerProperty.RentalsCanceledCount.key to rentalsCanceledCount,
        CustomerProperty.RentalsSuccessfulCount.key to rentalsSuccessfulCount,
        CustomerProperty.RentalsTotalDuration.key to rentalsTotalDuration,
        CustomerProperty.RentalsRidingDuration.key to rentalsRidingDuration,
        CustomerProperty.RentalsParkingDuration.key to rentalsParkingDuration
    )

fun Customer.createCustomerCreditAnalyticsMap(): Map<String, Any> {
    // Yields one entry per credit key. A currency gives "Customer Credit Amount (EUR)", and no
    // currency gives the bare key. Credits sharing a key collapse and the last one wins. An empty
    // creditList gives an empty map.
    return this.creditList.associate {
        (it.currency?.let { currency ->
            EventProperty.customerCreditAmountWithCurrencyCode(currency.code)
        } ?: EventProperty.CustomerCreditAmount.key) to it.totalRemaining.amount
    }
}
