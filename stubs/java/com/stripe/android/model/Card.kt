// Stand-in for Stripe's Android SDK card model (billing service; not rebuilt; written from this
// app's callers).
package com.stripe.android.model

import java.util.Calendar

/**
 * Card details as typed into the form. A two-digit expiry year is read as 20yy.
 */
class Card(val number: String?, val expMonth: Int?, val expYear: Int?, val cvc: String?) {

    var name: String? = null

    /** Luhn check over the digits (spaces and dashes ignored), 12 to 19 digits long. */
    fun validateNumber(): Boolean {
        val digits = number?.replace(" ", "")?.replace("-", "") ?: return false
        if (digits.length !in 12..19 || !digits.all { it.isDigit() }) return false
        val sum = digits.reversed().mapIndexed { index, char ->
            val digit = char - '0'
            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }

    /** The card is valid through the end of its expiry month, so that month still counts. */
    fun validateExpiryDate(): Boolean {
        val month = expMonth ?: return false
        val year = expYear?.let { if (it < 100) it + 2000 else it } ?: return false
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH) + 1
        return year > currentYear || (year == currentYear && month >= currentMonth)
    }

    /**
     * Any brand passes with three or four digits here, whereas the SDK requires four for American
     * Express and three for the other known brands.
     */
    fun validateCVC(): Boolean = cvc?.trim()?.let { it.length in 3..4 && it.all { c -> c.isDigit() } } ?: false
}
