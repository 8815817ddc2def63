/*
 * Collects credit card details for a registration step, checks them, turns them into a Stripe
 * token and registers that token for the current customer. One-time setup runs from onViewCreated,
 * which configures the Braintree CardForm, window security, autofill and keyboard actions.
 * onSelected then fills the holder name and focuses the card number field. verifyStep checks the
 * fields in a fixed order, and onStepVerified starts a chain of asynchronous calls: token
 * creation, posting the token id, fetching the customer, then saving it and advancing. Every view
 * lookup goes through view!!, so these methods need the fragment's view to exist or they throw
 * NullPointerException.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.braintreepayments.cardform.OnCardFormSubmitListener
import com.braintreepayments.cardform.view.CardEditText
import com.braintreepayments.cardform.view.CardForm
import com.braintreepayments.cardform.view.CvvEditText
import com.braintreepayments.cardform.view.ExpirationDateEditText
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.androidtools.ActivityTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.generateStripeCard
import com.zendavio.smasbaseuserapp.extensions.hideIcon
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.extensions.startCreditCardScan
import com.zendavio.smasbaseuserapp.extensions.updateStripeToken
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.postStripeData
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.payment.PostStripeData
import com.stepstone.stepper.VerificationError
import com.stripe.android.model.Token

const val MY_SCAN_REQUEST_CODE = 345

class RegisterStripeFragment : AbstractRegistrationFragment() {

    override fun getAnalyticsEvent(): AnalyticsEvent {
        return AnalyticsEvent.RegistrationStepPaymentData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_stripe, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initStripeUI()
    }

    override fun verifyStep(): VerificationError? {
        // The number, expiry and CVV fields all come from the one CardForm, while the holder name
        // is a separate input outside it.
        val creditCardNumber = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText
        val creditCardExpirationDate = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText
        val creditCardCvv = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText
        val creditCardHolder = view!!.findViewById<TextInputEditText>(R.id.register_editText_creditCard_holder)

        // The first empty field wins, in the order number, expiry, CVV, holder. For example, with
        // an empty expiry and an empty CVV, only the expiry is reported. Only when all four hold
        // text is the form's own validity checked, and a null result means the step passes.
        return when {
            TextUtils.isEmpty(creditCardNumber.text) -> onCardNumberEmpty(creditCardNumber)
            TextUtils.isEmpty(creditCardExpirationDate.text) -> onExpirationDateEmpty(creditCardExpirationDate)
            TextUtils.isEmpty(creditCardCvv.text) -> onCvvEmpty(creditCardCvv)
            TextUtils.isEmpty(creditCardHolder.text) -> onCardHolderEmpty(creditCardHolder)
            else -> {
                val cardItem = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm)
                var error: VerificationError? = null
                if (!cardItem.isValid) {
                    error = onCardFormInvalid()
                }
                error
            }
        }
    }

    private fun onCardFormInvalid(): VerificationError? {
        val cardForm = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm)
        // validate() lets the CardForm run its own field checks before the generic invalid-card
        // message is returned, so the step always fails here.
        cardForm.validate()
        return VerificationError(getString(R.string.registration_payment_credit_card_invalid_message))
    }

    private fun onCardHolderEmpty(creditCardHolder: TextInputEditText): VerificationError? {
        // This two-stage pattern is shared by all four empty checks. If the field lacks focus, the
        // first attempt only moves focus to it and returns a SilentVerificationError. A second
        // attempt, with the field now focused, returns the visible message.
        return if (creditCardHolder.isFocused) {
            VerificationError(getString(R.string.registration_payment_cardholder_empty_message))
        } else {
            creditCardHolder.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onCvvEmpty(creditCardCvv: CvvEditText): VerificationError? {
        return if (creditCardCvv.isFocused) {
            VerificationError(getString(R.string.registration_payment_cvv_empty_message))
        } else {
            creditCardCvv.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onExpirationDateEmpty(creditCardExpirationDate: ExpirationDateEditText): VerificationError? {
        return if (creditCardExpirationDate.isFocused) {
            VerificationError(getString(R.string.registration_payment_expiration_date_empty_message))
        } else {
            creditCardExpirationDate.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onCardNumberEmpty(creditCardNumber: CardEditText): VerificationError? {
        return if (creditCardNumber.isFocused) {
            VerificationError(getString(R.string.registration_payment_card_number_empty_message))
        } else {
            creditCardNumber.requestFocus()
            SilentVerificationError()
        }
    }

    override fun onStepVerified() {
        // Loading is switched on and the keyboard hidden before any network work. The card is
        // built from the holder text plus the CardForm contents.
        setLoading(true)
        ActivityTools.hideKeyboard(activity)
        val creditCardHolder = view!!.findViewById<TextInputEditText>(R.id.register_editText_creditCard_holder)
        val cardHolderName = creditCardHolder.text.toString()
        val cardForm = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm)
        val stripeCard = generateStripeCard(cardHolderName, cardForm)
        // Of the three callbacks, the first receives the created Token and continues the chain,
        // and the other two both route to onError.
        smasActivity()?.updateStripeToken(stripeCard, {
            onTokenCreated(it)
        }, {
            onError(it)
        }, {
            onError(it)
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onSelected() {
        super.onSelected()
        // The holder name is rebuilt from the loaded customer's first and last name each time the
        // step is selected, replacing whatever was typed. Nothing is set when loadCustomer()
        // returns null.
        loadCustomer()?.let {
             view!!.findViewById<TextInputEditText>(R.id.register_editText_creditCard_holder).setText(it.firstName + " " + it.lastName)
        }

        // Focus always lands on the card number field on selection, regardless of which fields are
        // already filled.
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText.requestFocusAndShowKeyboard()
    }

    override fun onError(error: VerificationError) {

    }

    private fun onTokenCreated(token: Token) {
        // Only the token id is posted, not the card data itself.
        smasActivity()?.postStripeData(PostStripeData(token.id), {
            onStripeDataSent()
        }, {
            onError(it)
        })
    }

    private fun onStripeDataSent() {
        smasActivity()?.fetchCurrentCustomer({
            onCustomerFetched(it)
        }, {
            onError(it)
        })
    }

    private fun onCustomerFetched(customer: Customer) {
        // On success, analytics get the customer data first, then the customer is saved, loading
        // is switched off on the activity, and the flow moves on.
        updateAnalyticsCustomerData(customer)
        smasActivity()?.saveCustomer(customer)
        smasActivity()?.setLoading(false)
        nextOrComplete()
    }

    //================================================================================
    // Credit card scanning
    //================================================================================

    fun onCreditCardScanCompleted(cardNumber: String?) {
        // A null scan result is ignored, leaving any number already in the field untouched.
        cardNumber?.let { setCreditCardNumber(it) }
    }

    private fun setCreditCardNumber(cardNumber: String) {
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText.setText(cardNumber)
    }

    private fun setCVC(cvc: String) {
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText.setText(cvc)
    }

    private fun startCreditCardScan() {
        smasActivity()?.startCreditCardScan()
    }

    //================================================================================
    // UI
    //================================================================================

    private fun initStripeUI() {
        view!!.findViewById<MaterialButton>(R.id.register_creditcard_buttonScan).setOnClickListener {
            startCreditCardScan()
        }

        val cardForm = view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm)
        // Card number, expiry and CVV are marked required, while postal code and mobile number are
        // turned off. Setup is given the host activity, which may be null.
        cardForm
            .cardRequired(true)
            .expirationRequired(true)
            .cvvRequired(true)
            .postalCodeRequired(false)
            .mobileNumberRequired(false)
            .setup(smasActivity())

        // FLAG_SECURE goes on the host activity's window, so the whole activity, not just this
        // fragment, is kept out of screenshots and recent-app previews.
        smasActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Each card field's typeface is reset to the default, and the form's icon is hidden.
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText.typeface = Typeface.DEFAULT
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText.typeface = Typeface.DEFAULT
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.typeface = Typeface.DEFAULT
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).hideIcon()

        // setAutofillHints exists only from API 26. Because the slash-stripping watcher is also
        // inside this block, it is only attached on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText.setAutofillHints("creditCardNumber")
            view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText.setAutofillHints("creditCardSecurityCode")
            view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.setAutofillHints("creditCardExpirationDate")

            view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Any "/" is removed from the expiry text, so "07/21" becomes "0721". The
                    // setText call fires onTextChanged again, but the new text has no "/", so the
                    // recursion stops after one pass.
                    if (s.toString().contains("/")) {
                        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.setText(s.toString().replace("/", ""))
                    }
                }
            })
        }

        // When the CardForm reports a submit from its fields, focus moves on to the holder name
        // input instead of verifying the step.
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).setOnCardFormSubmitListener(OnCardFormSubmitListener {
            view!!.findViewById<TextInputEditText>(R.id.register_editText_creditCard_holder).requestFocus()
        })

        initializeKeyboardNextActionFor(view!!.findViewById<TextInputEditText>(R.id.register_editText_creditCard_holder))
        // Each of the three card fields gets IME_ACTION_GO before being passed to
        // initializeKeyboardNextActionFor. The holder field is passed without any imeOptions set
        // here.
        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText.imeOptions = EditorInfo.IME_ACTION_GO
        initializeKeyboardNextActionFor(view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cvvEditText)

        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.imeOptions = EditorInfo.IME_ACTION_GO
        initializeKeyboardNextActionFor(view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText)

        view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText.imeOptions = EditorInfo.IME_ACTION_GO
        initializeKeyboardNextActionFor(view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).cardEditText)

        // Development builds prefill the number, CVV and expiry so the step can be passed without
        // typing; the holder name still comes from onSelected.
        if (isDev()) {
            setCreditCardNumber("4242424242424242")
            setCVC("123")
            view!!.findViewById<CardForm>(R.id.register_creditcard_cardForm).expirationDateEditText.setText("0721")
        }
    }
}
