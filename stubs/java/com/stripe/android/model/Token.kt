// Stand-in for Stripe's Android SDK token model (billing service; not rebuilt; written from this
// app's callers).
package com.stripe.android.model

/** A card token: the id the backend receives and the card it was made from. */
class Token(val id: String, val card: Card)
