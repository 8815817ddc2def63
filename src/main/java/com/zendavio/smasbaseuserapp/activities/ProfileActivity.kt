/*
 * Shows the customer's profile in four sections: personal data, payment method, credits and
 * referral code. On create it draws the locally stored customer at once, then fetches the current
 * customer from the API, stores it and draws it again. The pull-to-refresh spinner is turned on
 * for that first fetch, and each fetch callback turns it off. Every render goes through
 * showProfileData, which ignores a null customer and otherwise lets each section show or hide its
 * own views. Payment updates and the referral tap reuse these paths.
 */
package com.zendavio.smasbaseuserapp.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.adapter.CreditCell
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.setTextAndVisibility
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatus
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AbstractSMASActivity() {

    override fun useHomeAsUp(): Boolean = true

    override fun isDarkTheme(): Boolean = false

    override fun showHelpMenu(): Boolean = true

    // Sets layout + title toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(profile_toolbar)

        // The stored customer is drawn first so the screen has content while the fetch runs; if
        // none is stored, the layout keeps its defaults.
        showProfileData(loadCustomer())
        refreshCustomerData()
        profile_refreshlayout.isRefreshing = true
        profile_refreshlayout.setOnRefreshListener { refreshCustomerData() }
    }

    private fun refreshCustomerData() {
        // On success the customer is saved before it is shown, so later loadCustomer calls, such
        // as in onReferralCodeClicked, see the fresh data. Both callbacks clear the spinner.
        fetchCurrentCustomer(
                { customer ->
                    saveCustomer(customer)
                    showProfileData(customer)
                    profile_refreshlayout.isRefreshing = false
                },
                {
                    onAPIError(it)
                    profile_refreshlayout.isRefreshing = false
                }
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition runs after super so it applies to the finishing activity.
        useBackTransition()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it gets the same back
            // transition.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    private fun showProfileData(customer: Customer?) {
        customer?.run {
            showPersonalData(this)
            showPaymentData(this)
            showCredits(this)
            showReferralCode(this)
        }
    }

    private fun showReferralCode(customer: Customer) {
        // Shown only when the customer is past registration and has a code; the divider follows
        // the layout.
        if (customer.status != CustomerStatus.IN_REGISTRATION && customer.referralCode != null) {
            profile_referral_code_layout.visibility = View.VISIBLE
            profile_referral_code_divider.visibility = View.VISIBLE

            profile_referral_code_value.text = customer.referralCode
        } else {
            profile_referral_code_layout.visibility = View.GONE
            profile_referral_code_divider.visibility = View.GONE
        }
    }

    private fun showCredits(customer: Customer) {
        val cellList = customer.creditList.map { credit -> CreditCell(credit) }

        // Hide data if necessary
        if (cellList.isEmpty()) {
            profile_credits_section_title.visibility = View.GONE
            profile_credits_list.visibility = View.GONE
            // personal_data_divider is also set by showPersonalData, which runs earlier in
            // showProfileData, so the credit list decides its final state.
            personal_data_divider.visibility = View.GONE

            return
        }

        // Show data
        profile_credits_section_title.visibility = View.VISIBLE
        profile_credits_list.visibility = View.VISIBLE
        personal_data_divider.visibility = View.VISIBLE

        // Refresh data
        profile_credits_list.removeAllCells()
        profile_credits_list.addCells(cellList)


    }

    private fun showPaymentData(customer: Customer) {
        // Shown again first, as an earlier customer without payment data may have hidden it.
        profile_payment_layout.visibility = View.VISIBLE
        // Stripe is checked before Paytm, so a customer with both shows the card.
        if (customer.hasPaymentStripe()) {
            val creditCard = customer.payment?.stripe?.creditCard
            creditCard?.run {
                // With no digits stored the text becomes "xxxx xxxx xxxx " with nothing after the
                // last space.
                val last4Digits = lastFourDigits ?: ""

                profile_credit_card_number.setTextAndVisibility("xxxx xxxx xxxx $last4Digits")
                profile_expiry_date.setTextAndVisibility("$expiryMonth/$expiryYear")
            }
        } else if (customer.hasPaymentPaytm()) {
            val paytm = customer.payment?.paytm
            val mobile = paytm?.mobileNumber ?: ""

            // Paytm reuses the card-number view for the mobile number, and the expiry view is left
            // as it was.
            profile_credit_card_number.setTextAndVisibility(mobile)
        } else {
            // no payment data available
            profile_payment_layout.visibility = View.GONE
        }
    }

    private fun showPersonalData(customer: Customer) {
        // A null or empty first name counts as no personal data, but this only toggles the title
        // and divider; the rows below still go through setTextAndVisibility.
        val hasPersonalData = customer.firstName?.isNotEmpty() ?: false

        if (!hasPersonalData) {
            personal_data_title.visibility = View.GONE
            personal_data_divider.visibility = View.GONE
        } else {
            personal_data_title.visibility = View.VISIBLE
            personal_data_divider.visibility = View.VISIBLE
        }

        // Null parts become empty strings, so a customer with only the last name "Doe" gets "
        // Doe".
        profile_name.setTextAndVisibility("${customer.firstName
                ?: ""} ${customer.lastName ?: ""}")

        val hasAddressAdditional = customer.addressAdditionalLine?.isNotEmpty() ?: false

        // The additional line is appended after the house number only when it is non-empty.
        if (!hasAddressAdditional) {
            profile_street.setTextAndVisibility("${customer.addressStreet
                    ?: ""} ${customer.addressHouseNumber ?: ""}")
        } else {
            profile_street.setTextAndVisibility("${customer.addressStreet
                    ?: ""} ${customer.addressHouseNumber ?: ""} ${customer.addressAdditionalLine
                    ?: ""}")
        }

        profile_place.setTextAndVisibility("${customer.addressZip ?: ""} ${customer.addressCity
                ?: ""}")
        profile_country.setTextAndVisibility("${customer.addressCountry ?: ""}")

        val formattedNumber = Tools.formatPhoneNumber(customer.mobileNumber)
        profile_mobile_number.setTextAndVisibility(formattedNumber)
    }

    fun onPaymentClicked(v: View) {
        startUpdatePaymentActivity()
    }

    override fun onPaymentUpdated(customer: Customer) {
        super.onPaymentUpdated(customer)
        // The whole profile is redrawn from the updated customer, not just the payment section.
        showProfileData(customer)
    }

    fun onReferralCodeClicked(v: View) {
        // Works from the stored customer, so nothing is tracked and no dialog opens when none is
        // stored.
        val customer = loadCustomer() ?: return
        trackAnalyticsEvent(AnalyticsEvent.ReferralCodeClicked)
        openShareReferralCodeDialog(customer)
    }
}
