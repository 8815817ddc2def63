// Stand-in for Stripe's Android SDK (billing service; not rebuilt): tokenizes a card only when a
// test's own call allows it (written from this app's callers).
package com.stripe.android

import android.content.Context
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import java.util.UUID

/**
 * Checks the card locally, then answers like an account that is not paid for: no token is
 * created unless a test has set [tokenCreationAllowedForTests].
 */
class Stripe(context: Context, publishableKey: String) {

    /**
     * Blocks the calling thread like a network call would; callers run it off the main thread.
     * Throws with a plain message when the card is invalid or token creation is not allowed.
     */
    fun createTokenSynchronous(card: Card): Token {
        // No request is sent and the publishable key is never used, and failures throw plain
        // IllegalArgumentException or IllegalStateException. The SDK calls Stripe's API and throws
        // its own exceptions, such as CardException.
        when {
            !card.validateNumber() -> throw IllegalArgumentException("Your card number is invalid.")
            !card.validateExpiryDate() -> throw IllegalArgumentException("Your card's expiration date is invalid.")
            !card.validateCVC() -> throw IllegalArgumentException("Your card's security code is invalid.")
            !tokenCreationAllowedForTests ->
                throw IllegalStateException("Card payments are not available: no token was created.")
        }
        // The id carries what the backend stand-in stores of the card: tok_<brand>_<month>_<year>_<last four>_<random>.
        val digits = card.number.orEmpty().filter { it.isDigit() }
        val year = card.expYear!!.let { if (it < 100) it + 2000 else it }
        val random = UUID.randomUUID().toString().replace("-", "").take(12)
        return Token("tok_${brand(digits)}_${card.expMonth}_${year}_${digits.takeLast(4)}_$random", card)
    }

    private fun brand(digits: String): String = when {
        digits.startsWith("4") -> "visa"
        digits.take(2).toInt() in 51..55 || digits.take(4).toInt() in 2221..2720 -> "mastercard"
        digits.startsWith("34") || digits.startsWith("37") -> "amex"
        else -> "unknown"
    }

    companion object {
        /** Only a test sets this; while false every token request fails. */
        @Volatile
        var tokenCreationAllowedForTests = false
    }
}
