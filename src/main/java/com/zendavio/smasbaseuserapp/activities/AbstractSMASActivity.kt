/*
 * Provides a shared base activity that applies a theme before creation, sets up the action bar and
 * an optional help menu, and keeps the customer, the registration configuration and the seen
 * tutorials in securePreferences. The help menu items and the home button are handled only when
 * showHelpMenu or useHomeAsUp return true. startUpdatePaymentActivity opens a PayTM or Stripe
 * screen based on the stored customer's payment method. onActivityResult then fetches the customer
 * again and passes it to onPaymentUpdated, and it passes card scan results to
 * onCreditCardScanCompleted. Analytics calls go through the application object and do nothing when
 * getSMASApplication returns null.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.Analytics
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.CustomerProperty
import com.zendavio.smasbaseuserapp.application.SMASApplication
import com.zendavio.smasbaseuserapp.extensions.ACTIVITY_REQUEST_CODE_SCAN
import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.payment.PaymentMethod
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.doAsync

/**
 * Preference key for the customer stored as JSON, written by saveCustomer, read by loadCustomer
 * and removed by clearCustomer.
 */
private const val CUSTOMER = "customer"

/**
 * Request code shared by both payment update screens, so onActivityResult handles PayTM and Stripe
 * results the same way.
 */
private const val REQUEST_CODE_UPDATE_PAYMENT = 112

/**
 * Preference key for a string set holding the hashCode strings of the tutorial step lists the user
 * has already seen.
 */
private const val SEEN_TUTORIALS = "seen_tutorials"

/**
 * Preference key for the registration configuration stored as JSON.
 */
private const val REGISTRATION_CONFIGURATION = "registration_configuration"

/**
 * Abstract Activity for SMAS activity implementations. Defines common styling and handling etc.
 */
abstract class AbstractSMASActivity : AbstractSMASClientActivity() {

    /**
     * Set only in onCreateOptionsMenu when the help menu is shown; while it is null,
     * setMenuItemTutorialVisible has no effect.
     */
    private var tutorialMenuItem: MenuItem? = null
    private var faqMenuItem: MenuItem? = null

    /**
     * The custom up indicator and the help overflow icon are applied only when a support action
     * bar exists after super, and the overflow icon also needs a non-null toolbar.
     */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            if (useHomeAsUp()) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.navigation_back_arrow_icon)
            }

            if (showHelpMenu() && toolbar != null) {
                toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.general_help_action)
            }
        }
    }

    /**
     * Returns the theme for this activity. The value null falls back to @style/AppTheme_Dark
     * or @style/AppTheme_Light, depending on [isDarkTheme]
     */
    open fun getThemeId(): Int? {
        return null
    }

    /**
     * @return if a dark theme should be applied. Only used when [getThemeId] returns null,
     * in which case @style/AppTheme_Dark is set instead of @style/AppTheme_Light
     */
    abstract fun isDarkTheme(): Boolean

    /**
     * Called when the payment has been updated in the activity started by
     * [startUpdatePaymentActivity]
     *
     * @param customer the updated customer instance
     */
    open fun onPaymentUpdated(customer: Customer) {

    }

    /**
     * Called when a credit card has been scanned.
     *
     * @param cardNumber the scanned card number
     */
    open fun onCreditCardScanCompleted(cardNumber: String?) {

    }

    /**
     * Shows a long toast only when getDefaultMessageForError returns a message; otherwise the
     * error is dropped without any feedback.
     */
    open fun onAPIError(error: Throwable) {
        getDefaultMessageForError(error)?.let { errorMessage ->
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * @return whether the activity is showing the help menu (Tutorial, FAQ and call support)
     */
    open fun showHelpMenu(): Boolean {
        return false
    }

    /**
     * @return whether the activity uses the "up" icon in the actionbar in order to go back.
     */
    open fun useHomeAsUp(): Boolean {
        return false
    }

    override fun getDialogStyle(): Int {
        return 0
    }

    /**
     * @return whether development mode is activated
     */
    fun isDev(): Boolean {
        return resources.getBoolean(R.bool.in_development)
    }

    fun clearCustomer() {
        securePreferences.edit().remove(CUSTOMER).apply()
    }

    open fun saveCustomer(customer: Customer) {
        securePreferences.edit().putString(CUSTOMER, gson().toJson(customer)).apply()
    }

    /**
     * Any exception thrown while reading or parsing the stored JSON is turned into null, so
     * callers get null both when no customer is stored and when the stored data cannot be parsed.
     */
    fun loadCustomer(): Customer? {
        return try {
            gson().fromJson(securePreferences.getString(CUSTOMER, null), Customer::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A tutorial is identified by the hashCode of its step list, so a list with equal steps counts
     * as seen, while any change to the steps makes it count as unseen.
     */
    fun hasUserSeenTutorial(tutorial: List<TutorialStep>): Boolean {
        return getSeenTutorials().contains(tutorial.hashCode().toString())
    }

    private fun getSeenTutorials(): Set<String> {
        // The elvis fallback covers a null return, so callers always get a set.
        return securePreferences.getStringSet(SEEN_TUTORIALS, emptySet()) ?: emptySet()
    }

    fun setUserSeenTutorial(tutorial: List<TutorialStep>) {
        // Set plus element builds a new set instead of changing the one returned by getStringSet,
        // and then stores it under the same key.
        securePreferences.edit().putStringSet(SEEN_TUTORIALS, getSeenTutorials() + tutorial.hashCode().toString()).apply()
    }

    fun startCallSupport() {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + getString(R.string.support_phone_number))
        startActivity(intent)
    }

    /**
     * The FAQ counts as available only when the faq_url resource is non-empty; onCreateOptionsMenu
     * hides the FAQ item otherwise.
     */
    fun hasFAQUrl(): Boolean {
        val website: String = resources.getString(R.string.faq_url)
        return website.isEmpty() == false
    }

    /**
     * When a handler's feature is turned off it returns false, and that false is returned without
     * calling super for that item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> onMenuItemHomeSelected()
            R.id.menu_item_faq -> onMenuItemFAQSelected()
            R.id.menu_item_call_support -> onMenuItemCallSupportSelected()
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onMenuItemCallSupportSelected(): Boolean {
        if (showHelpMenu()) {
            trackAnalyticsEvent(AnalyticsEvent.CallSupportClicked)
            startCallSupport()
            return true
        }
        return false
    }

    private fun onMenuItemFAQSelected(): Boolean {
        if (showHelpMenu()) {
            trackAnalyticsEvent(AnalyticsEvent.FAQClicked)
            startFAQ()
            return true
        }
        return false
    }

    private fun onMenuItemHomeSelected(): Boolean {
        if (useHomeAsUp()) {
            // Up navigation behaves exactly like a back press instead of going to a parent
            // activity.
            onBackPressed()
            return true
        }
        return false
    }

    fun startFAQ() {
        openURL(resources.getString(R.string.faq_url))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val showsHelpMenu: Boolean = showHelpMenu()
        if (showsHelpMenu) {
            menuInflater.inflate(R.menu.help_menu, menu)

            tutorialMenuItem = menu?.findItem(R.id.menu_item_tutorial)
            faqMenuItem = menu?.findItem(R.id.menu_item_faq)
            if (!hasFAQUrl()) {
                faqMenuItem?.isVisible = false;
            }
        }
        // The menu is shown when the help menu or home-as-up is used; with neither, false is
        // returned and no menu is displayed.
        return showsHelpMenu || useHomeAsUp()
    }

    fun setMenuItemTutorialVisible(visible: Boolean) {
        tutorialMenuItem?.isVisible = visible
    }

    /**
     * Does nothing when the customer has no referral code. The ReferralCodeScreen event is tracked
     * before the dialog appears, and ReferralCodeShared is tracked only if the share button is
     * pressed.
     */
    fun openShareReferralCodeDialog(customer: Customer) {
        customer.referralCode?.let { referralCode ->
            trackAnalyticsEvent(AnalyticsEvent.ReferralCodeScreen)

            alert(Appcompat) {
                title = getString(R.string.share_referral_code_dialog_title)
                message = getString(R.string.share_referral_code_dialog_message, referralCode)

                negativeButton(android.R.string.cancel) { dialog ->
                    dialog.dismiss()
                }

                positiveButton(R.string.share_referral_code_dialog_share_action) { dialog ->
                    trackAnalyticsEvent(AnalyticsEvent.ReferralCodeShared)
                    shareReferralCode(referralCode)
                    dialog.dismiss()
                }
            }.show()
        }
    }

    internal fun shareReferralCode(referralCode: String) {
        // Each share adds 1 to the ShareReferralCodeClicks customer property, separately from the
        // event tracked in the dialog.
        getAnalytics()?.incrementCustomerProperty(this, CustomerProperty.ShareReferralCodeClicks.key, 1)

        // The block returns this, so shareIntent is the configured Intent itself.
        val shareIntent = with(Intent()) {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_referral_code_dialog_share_text, referralCode))
            type = "text/plain"
            this
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_referral_code_share_via_dialog_title)))
    }

    /**
     * setTheme must run before super.onCreate so the views created there use it. For example, if
     * getThemeId returns null and isDarkTheme returns true, AppTheme_Dark is applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val themeId: Int? = getThemeId()
        if (themeId != null) {
            setTheme(themeId)
        } else if (isDarkTheme()) {
            setTheme(R.style.AppTheme_Dark)
        } else {
            setTheme(R.style.AppTheme_Light)
        }

        super.onCreate(savedInstanceState)
    }

    fun getSMASApplication(): SMASApplication? = application as SMASApplication?

    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent) {
        getSMASApplication()?.trackAnalyticsEvent(analyticsEvent)
    }

    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent, properties: Map<String, Any>) {
        getSMASApplication()?.trackAnalyticsEvent(analyticsEvent, properties)
    }

    fun getAnalytics(): Analytics? = getSMASApplication()?.analytics

    fun fetchAndUpdateAnalyticsCustomerData() {
        // The customer is fetched in the background; on failure nothing happens and the analytics
        // customer data keeps its previous values.
        doAsync {
            fetchCurrentCustomer(
                { customer -> updateAnalyticsCustomerData(customer) },
                { //Error ignored
                }
            )
        }
    }

    fun updateAnalyticsCustomerData(customer: Customer) {
        getAnalytics()?.updateCustomerData(this, customer, false)
    }

    fun loadRegistrationConfiguration(): RegistrationConfiguration? {
        return try {
            gson().fromJson(securePreferences.getString(REGISTRATION_CONFIGURATION, null),
                    RegistrationConfiguration::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun saveRegistrationConfiguration(registrationConfiguration: RegistrationConfiguration) {
        securePreferences.edit().putString(REGISTRATION_CONFIGURATION, gson().toJson(registrationConfiguration)).apply()
    }

    /**
     * The stored customer is loaded once for each branch. If no customer is stored, or the method
     * is neither PAYTM nor STRIPE, no activity is started and no transition runs.
     */
    fun startUpdatePaymentActivity() {
        if (loadCustomer()?.payment?.paymentMethod == PaymentMethod.PAYTM) {
            startActivityForResult(Intent(this, UpdatePayTMActivity::class.java), REQUEST_CODE_UPDATE_PAYMENT)
            useSlideUpTransition()
        } else if (loadCustomer()?.payment?.paymentMethod == PaymentMethod.STRIPE) {
            startActivityForResult(Intent(this, UpdateStripeActivity::class.java), REQUEST_CODE_UPDATE_PAYMENT)
            useSlideUpTransition()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK result triggers a fresh customer fetch; success goes to
        // onPaymentUpdated and failure goes to onAPIError, which may show a toast.
        if (requestCode == REQUEST_CODE_UPDATE_PAYMENT && resultCode == Activity.RESULT_OK) {
            fetchCurrentCustomer({ customer -> onPaymentUpdated(customer) }, { error -> onAPIError(error) })
        } else if (requestCode == ACTIVITY_REQUEST_CODE_SCAN && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            // request code 345: credit card scan
            val scanResult = data.getParcelableExtra<Parcelable>(CardIOActivity.EXTRA_SCAN_RESULT) as CreditCard

            // The card number is passed on as is and may be null, which matches the nullable
            // parameter of onCreditCardScanCompleted.
            onCreditCardScanCompleted(scanResult.cardNumber)
        }
    }
}
