/*
 * Runs a registration step that collects first name, last name, an optional gender chip and a
 * phone number with country code. The stepper calls verifyStep first, which checks the fields in
 * order and either focuses the first bad field or reports an error for it. On success,
 * onStepVerified builds a CustomerBasicData from the views plus a stored city and sends it with
 * patchCustomer. The success callback goes to onCustomerUpdated, which saves the returned customer
 * and advances with nextOrComplete. Failures go to onError.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.patchCustomer
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.Gender
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerBasicData
import com.mooveit.library.Fakeit
import com.stepstone.stepper.VerificationError

class RegisterBasicDataFragment: AbstractRegistrationFragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_basic_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeKeyboardNextActionFor(requireView().findViewById<EditText>(R.id.register_carrierNumber_editText))
        initializeKeyboardNextActionFor(requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName))
        initializeKeyboardNextActionFor(requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName))


        // Binding the carrier field to the picker lets the picker read the typed digits. Without
        // this, isValidFullNumber in verifyStep and fullNumberWithPlus in onStepVerified would not
        // reflect the user's input.
        requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp)
            .registerCarrierNumberEditText(
                requireView().findViewById(R.id.register_carrierNumber_editText)
            )

        // Prefill the form with fake data in development builds
        if (isDev()) {
            requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName)
                .setText(Fakeit.name().firstName())

            requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName)
                .setText(Fakeit.name().lastName())

            requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp)
                .setFullNumber("+917777777777")
        }

        // The correction runs once for the initial state and again on every check change. The
        // listener ignores checkedId and passes the whole group.
        correctCheckableInChipGroup(requireView().findViewById<ChipGroup>(R.id.register_gender_chipGroup))
        requireView().findViewById<ChipGroup>(R.id.register_gender_chipGroup).setOnCheckedChangeListener { group: ChipGroup, checkedId: Int ->
            correctCheckableInChipGroup(group)
        }

    }

    override fun verifyStep(): VerificationError? {
        val firstName = requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName).text
        val lastName = requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName).text

        // The checks run in a fixed order and only the first failure is handled. For example, if
        // both names are empty, only the first-name branch runs, and the last name is checked on a
        // later attempt.
        return when {
            TextUtils.isEmpty(firstName) -> onFirstNameEmpty()
            TextUtils.isEmpty(lastName) -> onLastNameEmpty()
            // This checks validity, not emptiness, so a number that is typed but invalid for the
            // chosen country also lands in this branch.
            !requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp).isValidFullNumber -> onMobileNumberEmpty()
            else -> null
        }
    }

    /**
     * Each time the step becomes active, focus moves to the first name field.
     */
    override fun onSelected() {
        super.onSelected()
        requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName).requestFocusAndShowKeyboard()
    }

    /*********************************************************************************************
     * MARK: Listeners
     * ********************************************************************************************/

    private fun onMobileNumberEmpty(): VerificationError {
        // The result depends on focus. If the field is not focused, focus moves there and a
        // SilentVerificationError is returned. If the user advances again while it is focused, the
        // visible message is returned. The two name handlers below follow the same rule.
        return if (requireView().findViewById<EditText>(R.id.register_carrierNumber_editText).isFocused) {
            VerificationError(getString(R.string.registration_personal_data_mobile_number_not_valid_message))
        } else {
            requireView().findViewById<EditText>(R.id.register_carrierNumber_editText).requestFocus()
            SilentVerificationError()
        }
    }

    private fun onLastNameEmpty(): VerificationError {
        return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName).isFocused) {
            VerificationError(getString(R.string.registration_personal_data_lastname_empty_message))
        } else {
            requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName).requestFocus()
            SilentVerificationError()
        }
    }

    private fun onFirstNameEmpty(): VerificationError {
        return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName).isFocused) {
            VerificationError(getString(R.string.registration_personal_data_firstname_empty_message))
        } else {
            requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName).requestFocus()
            SilentVerificationError()
        }
    }

    /*********************************************************************************************
     * MARK: Callbacks
     * ********************************************************************************************/

    override fun onStepVerified() {
        // Loading stays on until onCustomerUpdated switches it off.
        setLoading(true)

        // The chips are tested in the order male, female, other, and the first checked one wins.
        // If none is checked, gender is null and is sent as null.
        val gender = when {
            requireView().findViewById<Chip>(R.id.register_chip_male).isChecked -> Gender.MALE
            requireView().findViewById<Chip>(R.id.register_chip_female).isChecked -> Gender.FEMALE
            requireView().findViewById<Chip>(R.id.register_chip_other).isChecked -> Gender.NON_BINARY
            else -> null
        }
        val firstName = requireView().findViewById<TextInputEditText>(R.id.register_editText_firstName).text.toString()
        val lastName = requireView().findViewById<TextInputEditText>(R.id.register_editText_lastName).text.toString()
        val mobileNumber = requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp).fullNumberWithPlus
        // The city is read from stored objects under SELECTED_CITY_KEY rather than from any view
        // on this screen.
        val city = loadObject(SELECTED_CITY_KEY, City::class.java)

        val customerBasicData = CustomerBasicData(
                gender = gender,
                firstName = firstName,
                lastName = lastName,
                mobileNumber = mobileNumber,
                registrationCity = city
        )

        // This runs only when smasActivity() returns an activity. The success callback receives
        // the updated customer, and the failure callback passes its error to onError.
        smasActivity()?.let { it.patchCustomer(customerBasicData,
            {customer ->
                onCustomerUpdated(customer)
            },
            { error ->
                onError(error)
            }
        ) }


        // The picker's selected country name code is saved in this same call, separately from the
        // patch callbacks above.
        smasActivity()?.saveCountryCode(requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp).selectedCountryNameCode)
    }

    /**
     * Identifies this step as the personal data step for analytics.
     */
    override fun getAnalyticsEvent(): AnalyticsEvent {
        return AnalyticsEvent.RegistrationStepPersonalData
    }

    /**
     * Handles a successful patch. It updates analytics data, switches off the loading started in
     * onStepVerified, saves the customer, then moves to the next step or completes.
     */
    private fun onCustomerUpdated(customer: Customer) {
        updateAnalyticsCustomerData(customer)

        setLoading(false)
        smasActivity()?.saveCustomer(customer)
        nextOrComplete()
    }
}
