/*
 * Pairs a numeric amount with its display text; both are mutable.
 */
package com.zendavio.smascorelib.entities.customer

data class AmountWrapper(var amount: Double, var formattedAmount: String)
