/*
 * Address step of registration: it inflates the address form, makes Go on each text field press
 * Next, and fills the fields with fake data in dev builds. verifyStep checks street, number, zip
 * and city in that order. When it returns null, the stepper's Next or Complete click reaches
 * onStepVerified. That method sends the address with patchCustomer and, on success, saves the
 * customer and calls nextOrComplete. When the step is selected, the saved country code is restored
 * into the picker and the street field gets focus and the keyboard.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.patchCustomer
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.updateModels.CustomerAddressData
import com.mooveit.library.Fakeit
import com.stepstone.stepper.VerificationError

class RegisterAddressFragment : AbstractRegistrationFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_register_address, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initializeKeyboardNextActionFor(requireView().findViewById(R.id.register_editText_address_street))
    initializeKeyboardNextActionFor(requireView().findViewById(R.id.register_editText_address_number))
    initializeKeyboardNextActionFor(requireView().findViewById(R.id.register_editText_address_additionalLine))
    initializeKeyboardNextActionFor(requireView().findViewById(R.id.register_editText_address_zip))
    initializeKeyboardNextActionFor(requireView().findViewById(R.id.register_editText_address_city))
    // Only street, number, zip and city are prefilled; the additional line and the country picker
    // keep their values.
    if (isDev()) {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_street).setText(Fakeit.address().streetAddress())
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_number).setText(Fakeit.address().buildingNumber())
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_zip).setText(Fakeit.address().zipCode())
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_city).setText(Fakeit.gameOfThrones().city())
    }
  }

  /**
   * The first empty field in the order street, number, zip, city decides the result, and later
   * fields are not checked. For example, with street filled and both number and zip empty,
   * onNumberEmpty runs.
   */
  override fun verifyStep(): VerificationError? {
    return if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.register_editText_address_street).text)) {
      onStreetEmpty()
    } else if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.register_editText_address_number).text)) {
      onNumberEmpty()
    } else if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.register_editText_address_zip).text)) {
      onZipEmpty()
    } else if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.register_editText_address_city).text)) {
      onCityEmpty()
    } else null
  }

  override fun onStepVerified() {
    // Loading stays on during the request and is turned off in onCustomerUpdated on success or in
    // the base onError on failure.
    setLoading(true)
    val street = requireView().findViewById<TextInputEditText>(R.id.register_editText_address_street).text.toString()
    val number = requireView().findViewById<TextInputEditText>(R.id.register_editText_address_number).text.toString()
    val zip = requireView().findViewById<TextInputEditText>(R.id.register_editText_address_zip).text.toString()
    val city = requireView().findViewById<TextInputEditText>(R.id.register_editText_address_city).text.toString()
    val nameCode = requireView().findViewById<CountryCodePicker>(R.id.register_country_ccp).selectedCountryNameCode
    // An empty additional line is sent as null, not as an empty string.
    val additionalLine = if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.register_editText_address_additionalLine).text)) {
      null
    } else {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_additionalLine).text.toString()
    }
    val addressData = CustomerAddressData(
      street, number, zip, city, nameCode, additionalLine
    )
    smasActivity()?.let {

      // Success goes to onCustomerUpdated and failure to onError; both run later, after
      // onStepVerified has returned.
      it.patchCustomer(addressData, {
        onCustomerUpdated(it)

      }, {
        onError(it)
      })

    }
    // This call sits outside the callbacks, so the country code is saved whatever the request's
    // outcome. onSelected reads it back with loadCountryCode.
    smasActivity()?.saveCountryCode(requireView().findViewById<CountryCodePicker>(R.id.register_country_ccp).selectedCountryNameCode)
  }

  private fun onCustomerUpdated(customer: Customer) {
    updateAnalyticsCustomerData(customer)
    setLoading(false)
    smasActivity()?.saveCustomer(customer)
    // Advancing comes last, after the customer is saved, and uses the callback stored by the click
    // that started this update.
    nextOrComplete()
  }

  /**
   * Two-stage check: if the empty field is not focused, it takes focus and a
   * SilentVerificationError is returned. Only when it is already focused does the user get a
   * VerificationError with the message. For example, the first Next press on an empty city moves
   * focus there, and the second shows the text.
   */
  private fun onCityEmpty(): VerificationError {
    return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_address_city).isFocused) {
      VerificationError(getString(R.string.registration_address_city_empty_message))
    } else {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_city).requestFocus()
      SilentVerificationError()
    }
  }

  /**
   * Same focus-then-message pattern as onCityEmpty, for the zip field.
   */
  private fun onZipEmpty(): VerificationError {
    return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_address_zip).isFocused) {
      VerificationError(getString(R.string.registration_address_zip_empty_message))
    } else {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_zip).requestFocus()
      SilentVerificationError()
    }
  }

  /**
   * Same focus-then-message pattern, for the house number field.
   */
  private fun onNumberEmpty(): VerificationError {
    return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_address_number).isFocused) {
      VerificationError(getString(R.string.registration_address_house_number_empty_message))
    } else {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_number).requestFocus()
      SilentVerificationError()
    }
  }

  /**
   * Same focus-then-message pattern, for the street field.
   */
  private fun onStreetEmpty(): VerificationError {
    return if (requireView().findViewById<TextInputEditText>(R.id.register_editText_address_street).isFocused) {
      VerificationError(getString(R.string.registration_address_street_empty_message))
    } else {
      requireView().findViewById<TextInputEditText>(R.id.register_editText_address_street).requestFocus()
      SilentVerificationError()
    }
  }

  override fun getAnalyticsEvent() = AnalyticsEvent.RegistrationStepAddressFields

  override fun onSelected() {
    super.onSelected()
    smasActivity()?.let {
      val countryCode = it.loadCountryCode()
      // If no code has been saved, the picker keeps the country it already shows.
      countryCode?.let {
        val countryCodePicker = requireView().findViewById<CountryCodePicker>(R.id.register_country_ccp)
        countryCodePicker?.setCountryForNameCode(it)
      }
    }
    // Runs on every selection of the step, so returning to it puts focus on the street field
    // again.
    val editText: EditText? = requireView().findViewById(R.id.register_editText_address_street)
    editText?.also {
      it.requestFocusAndShowKeyboard()
    }
  }

}
