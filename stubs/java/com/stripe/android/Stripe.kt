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
        when {
            !card.validateNumber() -> throw IllegalArgumentException("Your card number is invalid.")
            !card.validateExpiryDate() -> throw IllegalArgumentException("Your card's expiration date is invalid.")
            !card.validateCVC() -> throw IllegalArgumentException("Your card's security code is invalid.")
            !tokenCreationAllowedForTests ->
                throw IllegalStateException("Card payments are not available: no token was created.")
        }
        return Token("tok_" + UUID.randomUUID().toString().replace("-", "").take(24), card)
    }

    companion object {
        /** Only a test sets this; while false every token request fails. */
        @Volatile
        var tokenCreationAllowedForTests = false
    }
}
