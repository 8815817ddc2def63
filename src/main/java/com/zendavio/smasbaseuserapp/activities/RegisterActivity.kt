/*
 * Runs the registration wizard in a StepperLayout. It builds a list of RegisterStep values, five
 * fixed ones plus any turned on by the loaded RegistrationConfiguration, and hands that list to a
 * RegistrationStepperAdapter. The EXTRA_STEP intent extra sets where the stepper opens, whether
 * back is enabled on entry, and whether back closes the activity. As the stepper's listener, the
 * activity shows step errors, marks the window secure on the Stripe step outside dev mode, and
 * finishes on completion. It also passes loading state and card-scan results to the fragment at
 * the current position, and stores the country code and selected city.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendavio.androidtools.ActivityTools
import com.zendavio.androidtools.GeneralTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.adapter.RegistrationStepperAdapter
import com.zendavio.smasbaseuserapp.extensions.getCol
import com.zendavio.smasbaseuserapp.extensions.saveObject
import com.zendavio.smasbaseuserapp.fragments.registration.AbstractRegistrationFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterStripeFragment
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.configuration.RegistrationConfigurationStep
import com.zendavio.smascorelib.entities.customer.Customer
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError
import com.stepstone.stepper.internal.widget.RightNavigationButton
import kotlinx.android.synthetic.main.activity_register.*

private const val COUNTRY_CODE = "countryCode"

class RegisterActivity: AbstractSMASActivity(), StepperLayout.StepperListener {

    private lateinit var registrationStepperAdapter: RegistrationStepperAdapter
    /**
     * Public and null until setMobileNumber assigns it.
     */
    var mobileNumberToRequestToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setSupportActionBar(register_toolbar)
        // Uses register_stepperLayout, so it must run after setContentView has inflated the
        // layout.
        initRegisterStepperLayout(loadRegistrationConfiguration())
        setBackButtonBackgroundColor()
        // A missing extra gives null, and continueWithStep then changes nothing.
        continueWithStep(intent.getSerializableExtra(EXTRA_STEP) as RegisterStep?)
    }

    fun initRegisterStepperLayout(registrationConfiguration: RegistrationConfiguration?) {
        val registrationSteps = getRegistrationSteps(registrationConfiguration)
        registrationStepperAdapter = RegistrationStepperAdapter(supportFragmentManager,
                this, registrationSteps)
        // With an extra, the stepper opens at that step's index in the built list. For example,
        // ADDRESS with no configuration opens at position 3.
        val step = intent.getSerializableExtra(EXTRA_STEP) as RegisterStep?
        if (step != null) {
            register_stepperLayout.setAdapter(registrationStepperAdapter, registrationStepperAdapter.getPositionOf(step))
            continueWithStep(step)
        } else {
            register_stepperLayout.adapter = registrationStepperAdapter
        }
        register_stepperLayout.setListener(this)
    }

    override fun isDarkTheme(): Boolean {
        // The light or dark theme follows the brightness of the register_back_bottom colour.
        return GeneralTools.isColorDark(ContextCompat.getColor(this, R.color.register_back_bottom))
    }

    override fun getThemeId(): Int? {
        return if (isDarkTheme()) R.style.AppTheme_Dark_Register else R.style.AppTheme_Light_Register
    }

    override fun showHelpMenu(): Boolean {
        return true
    }

    override fun onError(verificationError: VerificationError) {
        val error = verificationError.errorMessage
        if (error != null) {
            val toast = Toast.makeText(this, error, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen capture. It is set only while the Stripe step is
     * shown. With configuration [STRIPE], that step sits at position 5.
     */
    override fun onStepSelected(newStepPosition: Int) {
        // Allow screenshots in development mode
        if (isDev()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return
        }

        if (newStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.STRIPE)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onReturn() {
    }

    override fun saveCustomer(customer: Customer) {
        // Read before super.saveCustomer, so it tells whether a customer was stored before this
        // call.
        val isNewLogin = loadCustomer() == null
        super.saveCustomer(customer)

        // RESULT_OK is set as soon as a customer is saved. If the user then leaves with back, the
        // caller still gets success.
        setResult(Activity.RESULT_OK)

        // Update analytics with the saved customer
        getAnalytics()?.updateCustomerData(this, customer, isNewLogin)
    }

    override fun onCompleted(completeButton: View?) {
        setResult(Activity.RESULT_OK)
        finish()
        useSlideDownTransition()
    }

    /**
     * When shouldCloseActivity holds, the activity closes with a slide-down. Otherwise the stepper
     * moves to the previous step.
     */
    override fun onBackPressed() {
        if (shouldCloseActivity(getCurrentStep())) {
            super.onBackPressed()
            useSlideDownTransition()
        } else {
            register_stepperLayout.onBackClicked()
        }
    }

    /**
     * Used with the stepper's back callback. The keyboard is hidden before the stepper goes back
     * to the previous step.
     */
    fun onBackClickedWith(backCallback: StepperLayout.OnBackClickedCallback?) {
        if (shouldCloseActivity(getCurrentStep())) {
            onBackPressed()
        } else {
            ActivityTools.hideKeyboard(this)
            backCallback?.goToPrevStep()
        }
    }

    /**
     * Returns the step given at launch, not the step currently shown.
     */
    private fun getCurrentStep(): RegisterStep? = intent.getSerializableExtra(EXTRA_STEP) as RegisterStep?

    private fun setBackButtonBackgroundColor() {
        // Finds the stepper library's own back button by its id and makes its tint transparent.
        val backButton: View = findViewById(com.stepstone.stepper.R.id.ms_stepPrevButton)
        backButton.backgroundTintList = ColorStateList.valueOf(getCol(android.R.color.transparent))
    }

    /**
     * Back closes the activity in these cases: it was launched on STRIPE; it was launched on
     * PERSONAL_DATA, ADDRESS or REGISTRATION_CODE and is still on that step; or the current
     * position is 0, PAYTM_LOGIN or LICENSE_CHECK, whatever the launch step. For example, with no
     * extra at position 2, the current step is null and 2 is none of those positions, so the
     * stepper steps back.
     */
    private fun shouldCloseActivity(currentStep: RegisterStep?) =
            (currentStep == RegisterStep.STRIPE
                    || (currentStep == RegisterStep.PERSONAL_DATA
                    && register_stepperLayout.currentStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.PERSONAL_DATA))
                    || (currentStep == RegisterStep.ADDRESS
                    && register_stepperLayout.currentStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.ADDRESS))
                    || (currentStep == RegisterStep.REGISTRATION_CODE
                    && register_stepperLayout.currentStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.REGISTRATION_CODE))
                    ||
                    (register_stepperLayout.currentStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.PAYTM_LOGIN)
                            || register_stepperLayout.currentStepPosition == registrationStepperAdapter.getPositionOf(RegisterStep.LICENSE_CHECK)
                            || register_stepperLayout.currentStepPosition == 0
                            ))

    /**
     * While loading, the current fragment's views are disabled and the stepper shows its progress
     * state with a blank message.
     */
    override fun setLoading(isLoading: Boolean) {
        getCurrentRegistrationFragment()?.enableViews(!isLoading)
        if (isLoading) {
            register_stepperLayout.showProgress(" ")
        } else {
            register_stepperLayout.hideProgress()
        }
    }

    fun setNextLabel(@StringRes resId: Int) {
        setNextLabel(register_stepperLayout, resId)
    }

    private fun setNextLabel(stepperLayout: StepperLayout, @StringRes resId: Int) {
        // Reaches the library's internal next button by its id so its label can be changed.
        val nextLabel: RightNavigationButton = stepperLayout.findViewById(com.stepstone.stepper.R.id.ms_stepNextButton)
        nextLabel.setText(resId)
    }

    fun clickOnNext() {
        // Moves forward as if the user had pressed next.
        register_stepperLayout.proceed()
    }

    /**
     * Configuration steps are added after the fixed five, in configuration order, and repeats are
     * kept. For example, [PAYTM, STRIPE] gives 8 steps, with PAYTM_LOGIN at 5, PAYTM_VALIDATE at 6
     * and STRIPE at 7. A null configuration gives only the fixed five.
     */
    private fun getRegistrationSteps(registrationConfiguration: RegistrationConfiguration?): ArrayList<RegisterStep> {
        val list: ArrayList<RegisterStep> = arrayListOf(
                RegisterStep.WELCOME,
                RegisterStep.LOGIN,
                RegisterStep.PERSONAL_DATA,
                RegisterStep.ADDRESS,
                RegisterStep.REGISTRATION_CODE)

        registrationConfiguration?.steps?.forEach {
            when(it) {
                RegistrationConfigurationStep.IXSAFEN -> { list += arrayListOf(RegisterStep.LICENSE_CHECK) }
                RegistrationConfigurationStep.STRIPE -> { list += arrayListOf(RegisterStep.STRIPE) }
                // PAYTM is the only configuration entry that adds two steps.
                RegistrationConfigurationStep.PAYTM -> { list += arrayListOf(RegisterStep.PAYTM_LOGIN, RegisterStep.PAYTM_VALIDATE) }
            }
        }
        return list
    }

    /**
     * Returns null when no country code has been saved.
     */
    fun loadCountryCode() = getSecurePreferences().getString(COUNTRY_CODE, null)

    fun setMobileNumber(mobileNumber: String) {
        this.mobileNumberToRequestToken = mobileNumber
    }

    fun saveCountryCode(countryNameCode: String) {
        // apply() writes the change in the background without reporting failure.
        getSecurePreferences()
                .edit()
                .putString(COUNTRY_CODE, countryNameCode)
                .apply()
    }

    /**
     * Only ADDRESS enables the back button. PERSONAL_DATA, REGISTRATION_CODE, STRIPE,
     * LICENSE_CHECK and PAYTM_LOGIN disable it. Other steps, and null, leave it as it was.
     */
    private fun continueWithStep(step: RegisterStep?) {
        step?.let {
            if (it == RegisterStep.PERSONAL_DATA) {
                register_stepperLayout.setBackButtonEnabled(false)
            }
            if (it == RegisterStep.ADDRESS) {
                register_stepperLayout.setBackButtonEnabled(true)
            }
            if (it == RegisterStep.REGISTRATION_CODE) {
                register_stepperLayout.setBackButtonEnabled(false)
            }
            if (it == RegisterStep.STRIPE) {
                register_stepperLayout.setBackButtonEnabled(false)
            }
            if (it == RegisterStep.LICENSE_CHECK) {
                register_stepperLayout.setBackButtonEnabled(false)
            }
            if (it == RegisterStep.PAYTM_LOGIN) {
                register_stepperLayout.setBackButtonEnabled(false)
            }
        }
    }

    private fun getCurrentRegistrationFragment(): AbstractRegistrationFragment? {
        // Asks the adapter for the step fragment at the stepper's current position.
        return register_stepperLayout.adapter.findStep(register_stepperLayout.currentStepPosition) as AbstractRegistrationFragment?
    }

    override fun onCreditCardScanCompleted(cardNumber: String?) {
        super.onCreditCardScanCompleted(cardNumber)
        val currentFragment = getCurrentRegistrationFragment()
        // The scan result reaches a fragment only when the Stripe fragment is current. Otherwise
        // only the super call handles it.
        if (currentFragment is RegisterStripeFragment) {
            currentFragment.onCreditCardScanCompleted(cardNumber)
        }
    }

    override fun useHomeAsUp(): Boolean {
        return true
    }

    fun setCity(selectedCity: City?) {
        // A null city is ignored, so any city already saved under "selected_city" stays.
        selectedCity?.let {
            this.saveObject("selected_city", it)
        }
    }


    companion object {
        /**
         * The intent extra key for the serialized RegisterStep that the activity is launched on.
         */
        const val EXTRA_STEP = "step"
    }
}
