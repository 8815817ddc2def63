/*
 * Runs the registration step that asks for a Paytm mobile number, fixed to India through a country
 * code picker bound to a number field. When selected it prefills the number, first from the stored
 * customer and then from the activity's pending number, which wins if both are present. verifyStep
 * uses the picker's validity check. onStepVerified strips the country prefix, posts the number
 * with postPaytmLogin and, on success, stores it in the activity and advances.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.utils.Constants
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.postPaytmLogin
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmLoginData
import com.stepstone.stepper.VerificationError

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import kotlinx.android.synthetic.main.fragment_register_paytm_login.*

class RegisterPaytmLoginFragment : AbstractRegistrationFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_paytm_login, container, false)
    }

    override fun onSelected() {
        super.onSelected()

        setCurrentPaytmMobileNumber()

        // The picker is made non-clickable, so users cannot switch away from the country set in
        // setCurrentPaytmMobileNumber.
        registration_payment_paytm_mobile_number_ccp.setCcpClickable(false)

        // Focus and keyboard go to the field only when the prefilled number is missing or invalid.
        if (!registration_payment_paytm_mobile_number_ccp.isValidFullNumber) {
            registration_payment_paytm_mobile_number.requestFocusAndShowKeyboard()
        }
    }

    override fun enableViews(enable: Boolean) {
        super.enableViews(enable)
        // This runs after the base class re-enables views, so the picker stays locked even then.
        registration_payment_paytm_mobile_number_ccp.setCcpClickable(false)
    }

    private fun setCurrentPaytmMobileNumber() {
        loadCustomer()?.mobileNumber?.let { mobileNumber ->
            val phoneUtil = PhoneNumberUtil.createInstance(activity)
            // An empty region is passed, so the stored number must carry its own international
            // prefix to parse.
            val phoneNumberProto: Phonenumber.PhoneNumber = phoneUtil.parse(mobileNumber, "")
            val countryCodeInt = phoneNumberProto.countryCode
            // Only an Indian stored number is copied into the field; any other number just
            // switches the picker to India and leaves the digits empty.
            if (countryCodeInt == Constants.COUNTRY_CODE_INDIA) {
                registration_payment_paytm_mobile_number_ccp.fullNumber = mobileNumber
            } else {
                registration_payment_paytm_mobile_number_ccp.setCountryForPhoneCode(Constants.COUNTRY_CODE_INDIA)
            }
        }

        smasActivity()?.mobileNumberToRequestToken?.let {
            // The activity's number is kept without its prefix, so "+91" is added, e.g.
            // "9876543210" becomes "+919876543210". It overrides any number set from the customer
            // above.
            registration_payment_paytm_mobile_number_ccp.fullNumber = "+91$it"
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeKeyboardNextActionFor(registration_payment_paytm_mobile_number)

        // initialize country code picker
        registration_payment_paytm_mobile_number_ccp.registerCarrierNumberEditText(
                registration_payment_paytm_mobile_number)
    }

    override fun verifyStep(): VerificationError? {
        if (!registration_payment_paytm_mobile_number_ccp.isValidFullNumber) {
            // The first failed attempt only focuses the field without a message; a second attempt
            // while it is focused shows the error text.
            return if (registration_payment_paytm_mobile_number.isFocused) {
                return VerificationError(getString(R.string.payment_paytm_mobile_number_message))
            } else {
                registration_payment_paytm_mobile_number.requestFocus()
                SilentVerificationError()
            }
        }

        return null
    }

    override fun getAnalyticsEvent(): AnalyticsEvent = AnalyticsEvent.RegistrationStepPaymentData

    override fun onStepVerified() {
        val userInputNumber = registration_payment_paytm_mobile_number_ccp.fullNumberWithPlus
        // Strips the prefix, e.g. "+919876543210" becomes "9876543210", the form both posted and
        // saved.
        val paytmMobileNumber = userInputNumber.replace("+91", "")

        setLoading(true)

        val data = PostPaytmLoginData(paytmMobileNumber = paytmMobileNumber)

        smasClientActivity().postPaytmLogin(data,
                {
                    setLoading(false)
                    // The activity stores the number only after the server accepts it.
                    smasActivity()?.setMobileNumber(paytmMobileNumber)
                    nextOrComplete()
                },
                { error -> onError(error) }
        )
    }
}
