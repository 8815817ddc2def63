/*
 * Writes rental prices into an analytics property map, overwriting any existing keys; credits used
 * is the difference, so a total of 10.0 and an actual of 7.5 record 2.5.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smasbaseuserapp.analytics.EventProperty

class RentalEndedEventLambda(

    private val properties: MutableMap<String, Any>

) : (Double, Double) -> Unit {

    override fun invoke(totalPrice: Double, actualPrice: Double) {

        properties.put(EventProperty.RentalTotalPrice.key, totalPrice)
        properties.put(EventProperty.RentalActualPrice.key, actualPrice)
        properties.put(EventProperty.RentalCreditsUsed.key, totalPrice - actualPrice)

    }
}
