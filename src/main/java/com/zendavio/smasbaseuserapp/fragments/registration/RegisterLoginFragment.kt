/*
 * Runs the registration step that takes an email and password, creates the customer and gets an
 * access token before the stepper moves on. verifyStep checks the email format and the password.
 * onStepVerified then either moves on at once or calls createLogin. createLogin posts the customer
 * and passes it to onCustomerCreated, which saves it and fetches a token. onNewAccessToken then
 * saves the login and token, and finish locks the fields and advances. The customer, login and
 * token are stored through the activity in that order, so coming back after a partial failure
 * picks up from the stored customer instead of posting a second one.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.postCustomer
import com.zendavio.smascorelib.entities.AccessToken
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerLoginData
import com.stepstone.stepper.VerificationError

import kotlinx.android.synthetic.main.fragment_register_login.*

class RegisterLoginFragment : AbstractRegistrationFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_login, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both fields get the shared keyboard "next" handling from the base class.
        initializeKeyboardNextActionFor(register_editText_username)
        initializeKeyboardNextActionFor(register_editText_password)

        // Dev builds prefill the form: the address gets a number from
        // Tools.generateRandomNumber(1, 800), so repeated test runs mostly register different
        // addresses.
        if (isDev()) {
            register_editText_username.setText("test.user+${Tools.generateRandomNumber(1, 800)}@mail.example")
            register_editText_password.setText("test")
        }
    }

    // A null result means the step passed; any VerificationError, silent or not, keeps the user on
    // this step.
    override fun verifyStep(): VerificationError? {
        val username: CharSequence? = register_editText_username.text
        val password = register_editText_password.text

        return when {
            // A malformed address such as "user@" takes the same path as a blank one. The password
            // is only checked once the username passes.
            TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches() -> onUsernameEmpty()
            TextUtils.isEmpty(password) -> onPasswordEmpty()
            else -> null
        }
    }

    // If the field has focus, the error message is shown. Otherwise, the
    // field is focused and a SilentVerificationError is returned.
    private fun onPasswordEmpty(): VerificationError {
        return if (register_editText_password.isFocused) {
            VerificationError(getString(R.string.registration_login_password_empty_message))
        } else {
            register_editText_password.requestFocus()
            SilentVerificationError()
        }
    }

    // If the field has focus, the error message is shown. Otherwise, the
    // field is focused and a SilentVerificationError is returned.
    private fun onUsernameEmpty(): VerificationError {
        return if (register_editText_username.isFocused) {
            VerificationError(getString(R.string.registration_login_mail_empty_message))
        } else {
            register_editText_username.requestFocus()
            SilentVerificationError()
        }
    }

    override fun onStepVerified() {
        // A customer already stored with a login means this step was completed before, so no second
        // customer is posted and the flow just moves on.
        if (loadCustomer() != null && smasActivity()?.hasLogin() == true) {
            nextOrComplete()
        } else {
            // Loading stays on until the token callback in onCustomerCreated turns it off;
            // failures from either request go to onError.
            setLoading(true)
            createLogin()
        }
    }

    override fun getAnalyticsEvent(): AnalyticsEvent = AnalyticsEvent.RegistrationStepMailPassword

    private fun createLogin() {
        val username = register_editText_username.text.toString()
        val password = register_editText_password.text.toString()
        val marketingMessages = register_switch_marketing_messages.isChecked
        // The city comes from what is stored under SELECTED_CITY_KEY, not from a view on this
        // step.
        val city = loadObject(SELECTED_CITY_KEY,
                City::class.java)

        val data = CustomerLoginData(username, password, marketingMessages, city)

        // A customer stored without a login was created before its token request failed, so only
        // the token is fetched again.
        loadCustomer()?.let { return onCustomerCreated(it, data) }
        smasClientActivity().postCustomer(data,
                { customer -> onCustomerCreated(customer, data) },
                { error -> onError(error) }
        )
    }

    // The customer is saved before the token is requested, so a failed token request leaves a
    // stored customer without a login. createLogin then retries only the token from that customer.
    private fun onCustomerCreated(customer: Customer, postCustomerData: CustomerLoginData) {
        smasActivity()?.let { smasActivity ->
            smasActivity.saveCustomer(customer)
            updateAnalyticsCustomerData(customer)

            // now we fetch an access token
            smasActivity.fetchAccessToken(smasActivity,
                    { accessToken ->
                        setLoading(false)
                        // The credentials come from the posted data, not from the fields, so the
                        // saved login matches the account that was created.
                        onNewAccessToken(postCustomerData.email, postCustomerData.password, accessToken)
                    },
                    { error -> onError(error) },
                    username = postCustomerData.email, password = postCustomerData.password
            )
        }
    }

    private fun onNewAccessToken(username: String, password: String, accessToken: AccessToken) {
        // Login and token are both saved before advancing, so a later onStepVerified sees a stored
        // customer with a login and skips the network calls.
        smasActivity()?.saveLogin(username, password)
        smasActivity()?.saveAccessToken(accessToken)
        finish()
    }

    private fun finish() {
        // Locking the fields keeps the registered credentials from being edited once the account
        // exists.
        enabledUserAndPasswordTextField(false)
        nextOrComplete()
    }

    private fun enabledUserAndPasswordTextField(enabled: Boolean) {
        register_editText_username.isEnabled = enabled
        register_editText_password.isEnabled = enabled
    }

    override fun onSelected() {
        super.onSelected()
        // On return to this step after a customer was stored, the fields stay disabled while focus
        // is still requested.
        loadCustomer()?.let { enabledUserAndPasswordTextField(false) }

        register_editText_username.requestFocusAndShowKeyboard()
    }
}
