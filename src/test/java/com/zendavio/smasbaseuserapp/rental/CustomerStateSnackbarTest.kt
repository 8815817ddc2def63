/*
 * Checks the top snackbar that the map shows for each incomplete or suspended customer state, and
 * what its action does. snackbarFor changes the rider on the backend, opens the map and waits for
 * the customer. It then pauses and resumes the activity and returns it once the expected message
 * is visible and has width. continuesAt and tapAction press the action; the effect is read from
 * the started intent, a toast or the backend record. The last test calls showTopSnackbar and
 * hideTopSnackbar on the fragment directly to check two snackbars that overlap in time.
 */
package com.zendavio.smasbaseuserapp.rental

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendavio.backendstub.CustomerRecord
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.fragments.SNACKBAR_DURATION_LONG
import com.zendavio.smasbaseuserapp.fragments.SNACKBAR_DURATION_SHORT
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The top snackbar for each kind of customer state, and what its action does. */
@RunWith(RobolectricTestRunner::class)
class CustomerStateSnackbarTest : RentalTestBase() {

    /**
     * message is a string resource and args fill its placeholders; for example, the
     * mail-confirmation message takes the rider's email.
     */
    private fun snackbarFor(change: (CustomerRecord) -> Unit, message: Int, vararg args: Any): MapActivity {
        backend.updateCustomer(rider, change)
        val map = open()
        val a = map.get()
        // The customer has to be loaded before the pause and resume, or there is no state for the
        // snackbar to show.
        waitFor { a.loadCustomer() != null }
        // Back on the map once the start's animations are over: the customer's snackbar shows.
        advance(1)
        map.pause().resume()
        val expected = a.getString(message, *args)
        waitFor { shownTexts(a, R.id.main_snackbar).contains(expected) }
        // The message shows beside the action, which leaves it room.
        advance(1)
        // A width of zero would mean the action took all the room and left none for the message.
        assertTrue(a.findViewById<View>(R.id.snackbar_message).width > 0)
        return a
    }

    /** The action's shown button (LoadingButton passes its click listener to it). */
    private fun tapAction(a: MapActivity) {
        // Walks the action view depth-first and collects every Button, because the click listener
        // sits on an inner button, not on the view with the id.
        fun buttons(v: View): List<View> = if (v is Button) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else emptyList()
        // Only a shown button is tapped; first throws if no shown button exists.
        buttons(a.findViewById(R.id.snackbar_action)).first { it.isShown }.performClick()
    }

    /** The snackbar's action opens the registration at the given step. */
    private fun continuesAt(a: MapActivity, step: RegisterStep) {
        assertTrue(shownTexts(a, R.id.snackbar_action).contains(a.getString(R.string.incomplete_reason_continue_action)))
        tapAction(a)
        var started: android.content.Intent? = null
        // Only a started intent that names a component is kept; the lambda stores it in started as
        // a side effect of the check.
        waitFor { shadowOf(a).nextStartedActivityForResult?.intent?.takeIf { it.component != null }?.also { started = it } != null }
        assertTrue(started!!.component!!.className.endsWith("RegisterActivity"))
        // The step travels as a serializable extra under the key "step".
        assertEquals(step, started!!.getSerializableExtra("step"))
    }

    @Test
    fun emailUnconfirmedResendsTheMail() {
        val a = snackbarFor({ it.emailConfirmed = false }, R.string.incomplete_reason_mail_confirmation_missing_message, rider)
        // The token is read before the tap, so a different token afterwards proves the mail was
        // sent again.
        val token = backend.customer(rider)!!.emailConfirmToken
        tapAction(a)
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.map_resend_mail_was_sent_message) }
        assertTrue(backend.customer(rider)!!.emailConfirmToken != token)
    }

    @Test
    fun personalDataMissingContinuesAtPersonalData() =
            continuesAt(snackbarFor({ it.firstName = null }, R.string.incomplete_reason_accounting_data_message), RegisterStep.PERSONAL_DATA)

    @Test
    fun addressMissingContinuesAtAddress() =
            continuesAt(snackbarFor({ it.addressCity = null }, R.string.incomplete_reason_accounting_data_message), RegisterStep.ADDRESS)

    /**
     * Both this test and the next clear paymentMethod. With a registration code present the action
     * leads to STRIPE; without one it leads to REGISTRATION_CODE.
     */
    @Test
    fun accountingDataMissingContinuesAtPayment() =
            continuesAt(snackbarFor({ it.paymentMethod = null; it.registrationCode = "WELCOME" }, R.string.incomplete_reason_accounting_data_message), RegisterStep.STRIPE)

    @Test
    fun registrationCodeMissingContinuesAtTheCode() =
            continuesAt(snackbarFor({ it.paymentMethod = null }, R.string.incomplete_reason_accounting_data_message), RegisterStep.REGISTRATION_CODE)

    @Test
    fun licenceCheckNotStartedContinuesAtTheCheck() =
            continuesAt(snackbarFor({ it.licenceCheck = "NOT_YET_TRIGGERED" }, R.string.incomplete_reason_license_check_not_yet_triggered_message), RegisterStep.LICENSE_CHECK)

    @Test
    fun licenceCheckFailedContinuesAtTheCheck() =
            continuesAt(snackbarFor({ it.licenceCheck = "FAILED" }, R.string.incomplete_reason_license_check_failed_message), RegisterStep.LICENSE_CHECK)

    @Test
    fun licenceCheckPendingOnlyTells() {
        snackbarFor({ it.licenceCheck = "PENDING" }, R.string.incomplete_reason_license_check_pending_message)
    }

    @Test
    fun suspendedRetriesThePaymentCollection() {
        val a = snackbarFor({ it.suspensionReasons += "OVERDUE_INVOICE_AMOUNT" }, R.string.customer_suspended_overdue_invoice_amount_message)
        assertTrue(shownTexts(a, R.id.snackbar_action).contains(a.getString(R.string.customer_suspended_overdue_invoice_amount_action)))
        tapAction(a)
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.map_retry_payment_executed_message) }
        // Retrying the payment collection clears the suspension reason on the backend.
        assertTrue(backend.customer(rider)!!.suspensionReasons.isEmpty())
    }

    @Test
    fun messageShownWhileTheLastOneSlidesOutStaysPastTheLastOnesTimer() {
        val a = start()
        advance(1)
        // The first message shows at 1 s and is hidden at 2 s, and the second is shown at once.
        // After 6 more seconds only "second" remains, so the first message's timer does not hide
        // the second.
        fragment(a).showTopSnackbar("first", SNACKBAR_DURATION_SHORT)
        advance(1)
        fragment(a).hideTopSnackbar()
        // Shown while the first one still slides out, before the next frame ends its animation.
        fragment(a).showTopSnackbar("second", SNACKBAR_DURATION_LONG)
        advance(6)
        assertEquals(listOf("second"), shownTexts(a, R.id.snackbar_message))
    }
}
