/*
 * Turns an ordered list of RegisterStep values into stepper pages. The stepper asks getCount for
 * the number of pages, then calls createStep and getViewModel for each position, and both resolve
 * the position to a RegisterStep through getRegisterStepAt. Each step value maps to a new
 * registration fragment, so the order of the list decides the order of the pages. getPositionOf
 * does the reverse lookup and returns -1 when the step is absent.
 */
package com.zendavio.smasbaseuserapp.adapter

import android.content.Context

import androidx.annotation.IntRange
import androidx.fragment.app.FragmentManager

import com.zendavio.smasbaseuserapp.fragments.registration.RegisterAddressFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterBasicDataFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterLicenseCheckFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterLoginFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterPaytmLoginFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterPaytmValidateFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterRegistrationCodeFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterStripeFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterWelcomeFragment
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter
import com.stepstone.stepper.viewmodel.StepViewModel

class RegistrationStepperAdapter(fm: FragmentManager, context: Context, registerSteps: ArrayList<RegisterStep>) : AbstractFragmentStepAdapter(fm, context) {

    private var registerSteps: ArrayList<RegisterStep>? = registerSteps

    override fun createStep(position: Int): Step {
        return createFragmentForRegisterStep(getRegisterStepAt(position))
    }

    /**
     * The when has no else branch, so every RegisterStep value needs a branch here for the code to
     * compile. Each call builds a new fragment.
     */
    private fun createFragmentForRegisterStep(registerStep: RegisterStep): Step = when (registerStep) {
        RegisterStep.WELCOME -> RegisterWelcomeFragment()
        RegisterStep.LOGIN -> RegisterLoginFragment()
        RegisterStep.PERSONAL_DATA -> RegisterBasicDataFragment()
        RegisterStep.ADDRESS -> RegisterAddressFragment()
        RegisterStep.REGISTRATION_CODE -> RegisterRegistrationCodeFragment()
        RegisterStep.STRIPE -> RegisterStripeFragment()
        RegisterStep.LICENSE_CHECK -> RegisterLicenseCheckFragment()
        RegisterStep.PAYTM_LOGIN -> RegisterPaytmLoginFragment()
        RegisterStep.PAYTM_VALIDATE -> RegisterPaytmValidateFragment()
    }

    /**
     * A null list counts as zero steps instead of failing.
     */
    override fun getCount() = registerSteps?.size ?: 0

    override fun getViewModel(@IntRange(from = 0) position: Int): StepViewModel {
        val builder = StepViewModel.Builder(context)

        // The license check page hides both the end and back buttons. For steps [WELCOME, LOGIN,
        // LICENSE_CHECK], position 2 gets no navigation buttons, while positions 0 and 1 keep the
        // builder defaults.
        if (getRegisterStepAt(position) == RegisterStep.LICENSE_CHECK) {
            builder.setEndButtonVisible(false)
            builder.setBackButtonVisible(false)
        }

        return builder.create()
    }

    private fun getRegisterStepAt(position: Int): RegisterStep {
        if (registerSteps == null) {
            throw IllegalStateException()
        } else if (position >= registerSteps!!.size) {
            throw IllegalStateException()
        } else {
            return registerSteps!![position]
        }
    }

    fun getPositionOf(registerStep: RegisterStep): Int {
        // indexOf returns the first match, so if a step appears twice, its later position is never
        // returned. -1 means either the step is absent or there is no list.
        return registerSteps?.indexOf(registerStep) ?: -1
    }
}
