/*
 * Collects new credit card details from a card form and a card holder field, then runs an
 * asynchronous callback chain. generateStripeCard builds a card, updateStripeToken turns it into a
 * Token, and postStripeData submits the token id. fetchCurrentCustomer then reloads the customer,
 * and onCustomerFetched stores it and finishes with RESULT_OK. setContentView must run first in
 * onCreate, because every helper looks up its views by id. Loading state is switched on before the
 * chain starts and switched off on every failure callback and on the success path.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import com.braintreepayments.cardform.OnCardFormSubmitListener
import com.braintreepayments.cardform.view.CardEditText
import com.braintreepayments.cardform.view.CardForm
import com.braintreepayments.cardform.view.CvvEditText
import com.braintreepayments.cardform.view.ExpirationDateEditText
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.androidtools.ActivityTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.generateStripeCard
import com.zendavio.smasbaseuserapp.extensions.hideIcon
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.extensions.startCreditCardScan
import com.zendavio.smasbaseuserapp.extensions.updateStripeToken
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smasbaseuserapp.utils.views.ButtonCompatTint
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.postStripeData
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.payment.PostStripeData
import com.stepstone.stepper.VerificationError
import com.stripe.android.model.Token

/**
 * Activity for entering a new Credit Card
 */
class UpdateStripeActivity : AbstractSMASActivity() {

    /**
     * A null scan result leaves the number field untouched; a non-null number replaces whatever
     * was typed.
     */
    override fun onCreditCardScanCompleted(cardNumber: String?) {
        super.onCreditCardScanCompleted(cardNumber)
        cardNumber?.let { setCreditCardNumber(cardNumber = it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //create view
        setContentView(R.layout.activity_update_stripe)

        //name
        setFullName()

        //init ui
        initStripeUI()

        //click listener
        setUpdateClickListener()

        //keyboard
        requestKeyboardForCardNumber()
    }

    /**
     * The slide-down transition is applied after super.onBackPressed, so leaving by back uses the
     * same animation as the successful finish in onCustomerFetched.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        useSlideDownTransition()
    }

    /**
     * The toolbar home button is routed through onBackPressed, so up navigation gets the same
     * slide-down transition as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //handle up navigation
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * apply returns the CardForm, but the caller ignores it; only the focus and keyboard side
     * effect matters.
     */
    private fun requestKeyboardForCardNumber() = findViewById<CardForm>(R.id.payment_creditcard_cardForm).apply {
        cardEditText.requestFocusAndShowKeyboard()
    }

    /**
     * Only the Go action is consumed (returns true) and runs the same update path as the button;
     * any other action returns false so the default editor handling still runs.
     */
    private fun initializeKeyboardNextActionFor(editText: EditText) {
        editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> {
                    onUpdateClickListener()
                    true
                }
                else -> false
            }
        }
    }

    private fun setCreditCardNumber(cardNumber: String) {
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardEditText.setText(cardNumber)
    }

    private fun setUpdateClickListener() {
        findViewById<LoadingButton>(R.id.update_payment_stripe_update_button)
            .setOnClickListener {
            onUpdateClickListener()
        }
    }

    /**
     * Checks run in a fixed order: card number, expiration, CVV, holder, then the form's own
     * validity. The first failure decides the result, so an empty number together with an empty
     * CVV reports only the number. Returns null when everything passes.
     */
    private fun verifyInput(cardForm: CardForm, creditCardHolderEditText: TextInputEditText): VerificationError? {
        val validationError: VerificationError?
        val creditCardNumber = cardForm.cardEditText
        val creditCardExpirationDate = cardForm.expirationDateEditText
        val creditCardCvv = cardForm.cvvEditText
        if (TextUtils.isEmpty(creditCardNumber.text)) {
            validationError = onCardNumberEmpty(creditCardNumber)
        } else if (TextUtils.isEmpty(creditCardExpirationDate.text)) {
            validationError = onExpirationDateEmpty(creditCardExpirationDate)
        } else if (TextUtils.isEmpty(creditCardCvv.text)) {
            validationError = onCvvEmpty(creditCardCvv)
        } else if (TextUtils.isEmpty(creditCardHolderEditText.text)) {
            validationError = onCardHolderEmpty(creditCardHolderEditText)
        } else if (!findViewById<CardForm>(R.id.payment_creditcard_cardForm).isValid) {
            validationError = onCreditCardFormInvalid()
        } else {
            //everything is fine
            validationError = null
        }
        return validationError
    }

    /**
     * validate() makes the form mark its own invalid fields, while the returned message is shown
     * as a toast by the caller.
     */
    private fun onCreditCardFormInvalid(): VerificationError {
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).validate()
        return VerificationError(getString(R.string.registration_payment_credit_card_invalid_message))
    }

    /**
     * Two-step behaviour: pressing update while an empty field is unfocused only moves focus there
     * and returns a SilentVerificationError. Pressing again while it is focused returns a visible
     * message. The CVV, expiration and card number helpers below follow the same pattern.
     */
    private fun onCardHolderEmpty(creditCardHolderEditText: TextInputEditText): VerificationError {
        return if (creditCardHolderEditText.isFocused) {
            VerificationError(getString(R.string.registration_payment_cardholder_empty_message))
        } else {
            creditCardHolderEditText.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onCvvEmpty(creditCardCvv: CvvEditText): VerificationError {
        return if (creditCardCvv.isFocused) {
            VerificationError(getString(R.string.registration_payment_cvv_empty_message))
        } else {
            creditCardCvv.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onExpirationDateEmpty(creditCardExpirationDate: ExpirationDateEditText): VerificationError {
        return if (creditCardExpirationDate.isFocused) {
            VerificationError(getString(R.string.registration_payment_expiration_date_empty_message))
        } else {
            creditCardExpirationDate.requestFocus()
            SilentVerificationError()
        }
    }

    private fun onCardNumberEmpty(creditCardNumber: CardEditText): VerificationError {
        return if (creditCardNumber.isFocused) {
            VerificationError(getString(R.string.registration_payment_card_number_empty_message))
        } else {
            creditCardNumber.requestFocus()
            SilentVerificationError()
        }
    }

    /**
     * Shared entry point for the update button and every Go key action. On a validation error it
     * returns early without touching the loading state.
     */
    private fun onUpdateClickListener() {
        val validation = verifyInput(cardForm = findViewById(R.id.payment_creditcard_cardForm),
                creditCardHolderEditText = findViewById(R.id.payment_editText_creditCard_holder))
        if (validation != null) {
            // Form validation
            validation.errorMessage?.let {
                if (it.isNotEmpty()) {
                    Toast.makeText(this@UpdateStripeActivity, it, Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        val cardHolder = findViewById<TextInputEditText>(R.id.payment_editText_creditCard_holder).text.toString()
        val form = findViewById<CardForm>(R.id.payment_creditcard_cardForm)

        val stripeCard = generateStripeCard(cardHolder, form)

        // Loading is set before the asynchronous call so the button shows progress. Each failure
        // lambda resets it so the form can be submitted again.
        setLoading(true)
        //hide keyboard
        ActivityTools.hideKeyboard(this)

        // onTokenCreated receives the success result; both trailing lambdas reset loading and pass
        // the throwable to onAPIError.
        updateStripeToken(stripeCard, this::onTokenCreated, { throwable ->
            setLoading(false)
            onAPIError(throwable)
        }, { throwable ->
            setLoading(false)
            onAPIError(throwable)
        })
    }

    /**
     * Mirrors the activity-wide loading state onto the update button's own loading indicator.
     */
    override fun setLoading(loading: Boolean) {
        super.setLoading(loading)
        findViewById<LoadingButton>(R.id.update_payment_stripe_update_button).isLoading = loading
    }

    /**
     * Only the token id is wrapped in PostStripeData and posted.
     */
    private fun onTokenCreated(token: Token) {
        val stripeData = PostStripeData(token.id)

        // Loading is turned off here before the customer refetch begins, and set off again in
        // onCustomerFetched.
        postStripeData(stripeData,  {
            setLoading(false)
            onStripeDataSent()
        }, { throwable ->
            setLoading(false)
            onAPIError(throwable)
        })
    }

    private fun onStripeDataSent() {
        // A failure here only reports the error, so the activity stays open even though the token
        // was already posted.
        fetchCurrentCustomer({ onCustomerFetched(it) }) { throwable -> onAPIError(throwable) }
    }

    /**
     * The customer is saved and the result is set before finish(), so the caller receives
     * RESULT_OK once this activity closes.
     */
    private fun onCustomerFetched(customer: Customer) {
        setLoading(false)
        updateAnalyticsCustomerData(customer)
        saveCustomer(customer)
        setResult(Activity.RESULT_OK)
        useSlideDownTransition()
        finish()
    }

    /**
     * Prefills the holder field with the stored customer's first and last name separated by a
     * space; loadCustomer is called once for each part.
     */
    private fun setFullName() {
        val fullName = "${loadCustomer()?.firstName} ${loadCustomer()?.lastName}"
        findViewById<TextInputEditText>(R.id.payment_editText_creditCard_holder).setText(fullName)
    }

    /**
     * Card number, expiration and CVV are required, while postal code and mobile number are not.
     * The font, icon, autofill and IME tweaks are applied to the fields after setup.
     */
    private fun initStripeUI() {
        //init scan button
        findViewById<ButtonCompatTint>(R.id.payment_creditcard_buttonScan).setOnClickListener {
            startCreditCardScan()
        }

        //configure form
        findViewById<CardForm>(R.id.payment_creditcard_cardForm)
            .cardRequired(true)
            .expirationRequired(true)
            .cvvRequired(true)
            .postalCodeRequired(false)
            .mobileNumberRequired(false)
            .setup(this)

        //set the secure flag of the window, so the card data stays out of screenshots
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        //use default font for the card inputs
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardEditText.typeface = Typeface.DEFAULT
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).cvvEditText.typeface = Typeface.DEFAULT
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText.typeface = Typeface.DEFAULT

        //hide card icon in number edit text
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).hideIcon()

        //auto-fill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardEditText.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER)
            findViewById<CardForm>(R.id.payment_creditcard_cardForm).cvvEditText.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE)
            findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE)

            // remove slashes from the expiration date input
            findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                // Text containing a slash is replaced with the slash removed, e.g. "12/25" becomes
                // "1225". setText fires this listener again, but the new text has no slash, so it
                // stops after one extra pass.
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    if (p0.toString().contains("/")) {
                        findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText.setText(p0.toString().replace("/",""))
                    }
                }

                override fun afterTextChanged(p0: Editable?) {}
            })
        }

        //submitting the card form moves the focus to the card holder input
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).setOnCardFormSubmitListener(object : OnCardFormSubmitListener {
            // Pressing submit on the card form moves focus to the holder field instead of
            // submitting the update.
            override fun onCardFormSubmit() {
                findViewById<TextInputEditText>(R.id.payment_editText_creditCard_holder).requestFocus()
            }
        })

        // The holder field gets the Go handler too, but its IME action is not set here, so the
        // handler only fires if the layout requests Go.
        initializeKeyboardNextActionFor(findViewById(R.id.payment_editText_creditCard_holder))

        // "Go" IME option submits the update
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).cvvEditText.imeOptions = EditorInfo.IME_ACTION_GO
        // Each card field gets Go as its IME action, so the keyboard key submits directly from the
        // number, expiration or CVV field.
        initializeKeyboardNextActionFor(findViewById<CardForm>(R.id.payment_creditcard_cardForm).cvvEditText)
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText.imeOptions = EditorInfo.IME_ACTION_GO
        initializeKeyboardNextActionFor(findViewById<CardForm>(R.id.payment_creditcard_cardForm).expirationDateEditText)
        findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardEditText.imeOptions = EditorInfo.IME_ACTION_GO
        initializeKeyboardNextActionFor(findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardEditText)
    }

    /**
     * This and the two overrides below fix the base activity's options: light theme, up arrow
     * shown and help menu shown.
     */
    override fun isDarkTheme(): Boolean {
        return false
    }

    override fun useHomeAsUp(): Boolean {
        return true
    }

    override fun showHelpMenu(): Boolean {
        return true
    }
}
