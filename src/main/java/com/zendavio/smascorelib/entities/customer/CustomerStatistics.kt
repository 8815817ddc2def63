/*
 * A customer's rental counts and durations, turned into analytics entries by createAnalyticsMap.
 */
package com.zendavio.smascorelib.entities.customer

data class CustomerStatistics(
    val rentalsTotalCount: Int,
    val rentalsNoShowCount: Int,
    val rentalsCanceledCount: Int,
    val rentalsSuccessfulCount: Int,
    val rentalsTotalDuration: Int,
    val rentalsRidingDuration: Int,
    val rentalsParkingDuration: Int
)
