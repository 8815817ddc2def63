/*
 * Holds a customer's remaining credit total and the next amount to expire, with an optional expiry
 * date and currency.
 */
package com.zendavio.smascorelib.entities.customer

import com.zendavio.smascorelib.entities.general.Currency
import org.joda.time.DateTime

data class Credit(
    val totalRemaining: AmountWrapper,
    val nextExpiryDate: DateTime?,
    val nextExpiryAmount: AmountWrapper,
    val currency: Currency? = null
){
    /**
     * Compares the two amounts exactly, so a total of 5.0 with 5.0 expiring gives true.
     */
    fun hasExactlyOneCredit(): Boolean{
        return nextExpiryAmount.amount == totalRemaining.amount
    }
}
