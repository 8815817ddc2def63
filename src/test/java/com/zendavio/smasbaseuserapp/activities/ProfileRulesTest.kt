/*
 * Checks list cells, analytics maps and loading widgets without a backend. bind() inflates a
 * cell's layout into a throwaway FrameLayout parent and binds it as position 0, so each test reads
 * the returned view directly. amount() and rental() build the model values those cells show. The
 * customer-properties test pins the default Joda zone, because the card's validity becomes a time
 * of day, and restores the zone in finally.
 */
package com.zendavio.smasbaseuserapp.activities

import android.graphics.Paint
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleViewHolder
import com.zendavio.androidtools.activities.BaseActivity
import com.zendavio.androidtools.views.CustomProgressDialog
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.adapter.CreditCell
import com.zendavio.smasbaseuserapp.adapter.RentalCell
import com.zendavio.smasbaseuserapp.analytics.MixpanelProvider
import com.zendavio.smasbaseuserapp.analytics.createCustomerCreditAnalyticsMap
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.application.SMASClientApplication
import com.zendavio.smascorelib.entities.customer.AmountWrapper
import com.zendavio.smascorelib.entities.customer.Credit
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.CustomerStatistics
import com.zendavio.smascorelib.entities.customer.payment.CreditCard
import com.zendavio.smascorelib.entities.customer.payment.CustomerPayment
import com.zendavio.smascorelib.entities.customer.payment.Stripe
import com.zendavio.smascorelib.entities.general.Currency
import com.zendavio.smascorelib.entities.rental.FinishedRental
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the profile, my-rentals and analytics jobs rest on, and the widgets they use. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    /**
     * Wrapped in the light app theme so theme attributes in the inflated layouts resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Light)

    private fun <VH : SimpleViewHolder> bind(cell: SimpleCell<*, VH>): View {
        val parent = FrameLayout(context)
        // Inflated with a parent but not attached, so layout parameters come from the FrameLayout
        // while the returned view stays detached.
        val view = LayoutInflater.from(context).inflate(cell.layoutRes, parent, false)
        // Position 0 and a null payload bind the whole cell once.
        cell.onBindViewHolder(cell.onCreateViewHolder(parent, view), 0, context, null)
        return view
    }

    /**
     * The formatted text follows the default locale's decimal separator, so the "€5.00" assertions
     * need a locale that uses a point.
     */
    private fun amount(value: Double) = AmountWrapper(value, "€%.2f".format(value))

    @Test
    fun creditCellNamesTheExpiringAmountOnlyWhenItDiffersFromTheTotal() {
        val expiry = DateTime.now().plusDays(3)
        // Total and next expiring amount are both 5.0, so the cell only says when it expires.
        val single = bind(CreditCell(Credit(amount(5.0), expiry, amount(5.0))))
        assertEquals("€5.00", single.findViewById<TextView>(R.id.listitem_credit_formatted).text.toString())
        assertTrue(single.findViewById<TextView>(R.id.listitem_credit_next_expiry_info).text.startsWith("Expires on "))

        // Only 2.0 of the 5.0 expires next, so the text names that amount.
        val several = bind(CreditCell(Credit(amount(5.0), expiry, amount(2.0))))
        assertTrue(several.findViewById<TextView>(R.id.listitem_credit_next_expiry_info).text.startsWith("€2.00 expire on "))

        // With no expiry date the expiry line is hidden.
        val lasting = bind(CreditCell(Credit(amount(5.0), null, amount(5.0))))
        assertEquals(View.GONE, lasting.findViewById<View>(R.id.listitem_credit_next_expiry_info).visibility)
    }

    /**
     * The whole template passes through format(). actualPrice goes in by string interpolation in
     * one place and through the single %.2f in the other, so rental(1.0) yields actual_price 1.0
     * and formatted_actual_price "€1.00" against a fixed total of 3.0. The hidden parking time and
     * the empty position text in the test rest on the parking duration of 0 and the absent
     * finished position.
     */
    private fun rental(actualPrice: Double) = SMASClientApplication.createGson().fromJson("""{"first_riding_at":"2024-05-01T10:00:00.000Z",
        "previous_total_riding_duration":600,"previous_total_parking_duration":0,"price":{"total_price":3.0,
        "actual_price":$actualPrice,"formatted_total_price":"€3.00","formatted_actual_price":"€%.2f"}}""".format(actualPrice),
        FinishedRental::class.java)

    @Test
    fun rentalCellStrikesThroughTheTotalOnlyWhenCreditsWereUsed() {
        // An actual price of 1.0, below the 3.0 total, means credits were used, so the total is
        // shown struck through.
        val withCredits = bind(RentalCell(rental(1.0)))
        val original = withCredits.findViewById<TextView>(R.id.listitem_rental_original_price)
        assertEquals(View.VISIBLE, original.visibility)
        assertTrue(original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("€1.00", withCredits.findViewById<TextView>(R.id.listitem_rental_actual_price).text.toString())
        assertEquals(View.GONE, withCredits.findViewById<View>(R.id.listitem_rental_parking_time).visibility)
        assertEquals(context.getString(R.string.general_position_empty_value),
            withCredits.findViewById<TextView>(R.id.listitem_rental_finished_position).text.toString())

        // The actual price equals the total, so the original-price view is hidden.
        val fullPrice = bind(RentalCell(rental(3.0)))
        assertEquals(View.GONE, fullPrice.findViewById<View>(R.id.listitem_rental_original_price).visibility)
        assertEquals("€3.00", fullPrice.findViewById<TextView>(R.id.listitem_rental_actual_price).text.toString())
    }

    @Test
    fun customerPropertiesCarryCardValidityCreditsPerCurrencyAndStatistics() {
        val zone = DateTimeZone.getDefault()
        // The expected validity depends on this zone: 22:59:59 on 31 December 2030 is one hour
        // before the Berlin end of that month, since Berlin is UTC+1 in winter.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"))
        try {
            // Card month 12 and year 2030 give the validity end; the EUR credit is keyed by its
            // currency code and the credit without a currency by the plain name.
            val customer = Customer(id = "c1", firstName = "Robin",
                payment = CustomerPayment("STRIPE", Stripe(CreditCard(12, "4242", "Visa", 2030))),
                credits = listOf(Credit(amount(5.0), null, amount(5.0), Currency("EUR", "€")), Credit(amount(2.0), null, amount(2.0))),
                statistics = CustomerStatistics(3, 0, 1, 2, 600, 500, 100))
            val map = MixpanelProvider.generateFullCustomerPropertiesMap(customer)
            assertEquals("2030-12-31T22:59:59", map["Credit Card Valid Through"])
            assertEquals(5.0, map["Credit Amount (EUR)"])
            assertEquals(2.0, map["Credit Amount"])
            // The first statistics value is the one reported as the total rental count.
            assertEquals(3, map["Rentals Total Count"])
            assertEquals("Robin", map["\$first_name"])
            // No email is set on this customer, and no $email key is written for it.
            assertFalse(map.containsKey("\$email"))
            assertEquals(mapOf("Customer Credit Amount (EUR)" to 5.0, "Customer Credit Amount" to 2.0),
                customer.createCustomerCreditAnalyticsMap())
        } finally {
            DateTimeZone.setDefault(zone)
        }
    }

    /**
     * A bare BaseActivity that gives CustomProgressDialog a real activity window to show in.
     */
    class Host : BaseActivity()

    @Test
    fun widgetsShowLoadingAndDisableTheirButton() {
        /**
         * The highlight type shows its text on the first button and hides the second.
         */
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.type, "highlight").addAttribute(R.attr.text, "Go").build()
        val loading = LoadingButton(context, attrs)
        val highlight = loading.findViewById<TextView>(R.id.loading_button_view_button)
        assertEquals("Go", highlight.text.toString())
        assertEquals(View.GONE, loading.findViewById<View>(R.id.loading_button_view_button_second).visibility)
        loading.isLoading = true
        assertFalse(highlight.isEnabled)
        assertEquals(View.VISIBLE, loading.findViewById<ProgressBar>(R.id.loading_button_view_progressBar).visibility)
        /**
         * Hides the spinner but leaves the button disabled.
         */
        loading.setDisableActiveButtonAndHideLoading()
        assertEquals(View.GONE, loading.findViewById<ProgressBar>(R.id.loading_button_view_progressBar).visibility)
        assertFalse(highlight.isEnabled)

        /**
         * loading switches the enabled state both ways, and a button built without attributes
         * starts enabled.
         */
        val material = MaterialLoadingButton(context, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "wrap_content").build())
        material.loading = true
        assertFalse(material.isEnabled)
        material.loading = false
        assertTrue(material.isEnabled)
        assertTrue(MaterialLoadingButton(context).isEnabled)

        /**
         * The theme is set on the created activity before setup(), so its content inflates with
         * the light theme.
         */
        val host = Robolectric.buildActivity(Host::class.java).apply { get().setTheme(R.style.AppTheme_Light) }.setup().get()
        val dialog = CustomProgressDialog(host, "Saving")
        dialog.show()
        assertEquals("Saving", dialog.findViewById<TextView>(R.id.progress_dialog_textView_message)!!.text.toString())
        /**
         * Changes the text of the dialog that is already showing, in place.
         */
        dialog.setMessage("Saved")
        assertEquals("Saved", dialog.findViewById<TextView>(R.id.progress_dialog_textView_message)!!.text.toString())
    }
}
