/*
 * Payment and storage helpers on the client activity. A card is built from the card form with
 * generateStripeCard and turned into a Stripe token by updateStripeToken once the Stripe
 * configuration has been fetched. startCreditCardScan can first scan the card number through
 * card.io, and its result comes back through onActivityResult. saveObject and loadObject store and
 * read objects in the activity's preferences, serialized with the activity's gson(), and
 * loadConfiguration reads the stored configuration through them.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.content.Intent
import com.braintreepayments.cardform.view.CardForm
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.apiCalls.fetchStripeConfiguration
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import io.card.payment.CardIOActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun AbstractSMASClientActivity.updateStripeToken(
    card: Card,
    onNext: (Token) -> Unit,
    onError: (Throwable) -> Unit,
    onApiError: (Throwable) -> Unit
) {

    // The Stripe public key comes from the fetched configuration, so no token is requested until
    // that call succeeds. A configuration failure goes to onApiError and a tokenization failure
    // goes to onError.
    this.fetchStripeConfiguration({ stripeConfiguration ->
        val stripe = Stripe(this, stripeConfiguration.publicKey)
        // fromCallable defers the blocking network call until subscription; the call runs on the
        // io scheduler and the callbacks come back on the main thread.
        val task =
            Observable.fromCallable { stripe.createTokenSynchronous(card) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        task.subscribe({ token -> onNext(token) }, { error -> onError(error) })
    }, { error -> onApiError(error) })
}

/**
 * CardForm gives month and year as text, so "07" becomes 7; toInt throws NumberFormatException
 * when either one is empty or not numeric.
 */
fun generateStripeCard(name: String, cardForm: CardForm): Card {

    val card = Card(
        cardForm.cardNumber,
        cardForm.expirationMonth.toInt(),
        cardForm.expirationYear.toInt(),
        cardForm.cvv
    )
    card.name = name
    return card
}

/**
 * Any other request code this activity uses must differ from this one, or results would be taken
 * for the scan result.
 */
const val ACTIVITY_REQUEST_CODE_SCAN = 345

fun AbstractSMASClientActivity.startCreditCardScan() {
    val scanIntent = Intent(this, CardIOActivity::class.java).apply {
        // Only the card number is scanned. Expiry, CVV, postal code and cardholder name are not
        // asked for.
        putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false)
        putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
        putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false)
        putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, getCol(R.color.colorAccent))
        // das was card.io selbst anbietet
        putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
        putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true)
        putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false)
        putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
    }
    scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
    // The scan result comes back through onActivityResult with ACTIVITY_REQUEST_CODE_SCAN.
    startActivityForResult(scanIntent, ACTIVITY_REQUEST_CODE_SCAN)
}


/**
 * Read it back with loadObject under the same key, passing a class that matches what was stored.
 */
fun AbstractSMASClientActivity.saveObject(key: String, o: Any) {
    this.securePreferences.saveObject(key, o, this.gson())
}

fun <T> AbstractSMASClientActivity.loadObject(key: String, clazz: Class<T>): T? {
    return this.securePreferences.loadObject(key, this.gson(), clazz)
}

fun AbstractSMASClientActivity.loadConfiguration(): Configuration {
    // Falls back to the default configuration when nothing is stored under "configuration".
    return loadObject("configuration", Configuration::class.java) ?: Configuration.createDefault()
}
