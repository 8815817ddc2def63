/*
 * Drives ProfileActivity and MyRentalsActivity against a local BackendServer that each test
 * instance starts for itself, so every test begins with the server's seeded data. open() builds an
 * activity with saved credentials and runs its lifecycle. idleUntil() then pumps the main looper
 * while background calls finish. Rentals are created over plain HTTP after an OAuth password
 * grant. The analytics test reads what the Mixpanel library stored in its SQLite database to
 * confirm the events reached it.
 */
package com.zendavio.smasbaseuserapp.activities

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.zendavio.backendstub.BackendServer
import com.zendavio.backendstub.CreditGrant
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.Analytics
import com.zendavio.smasbaseuserapp.analytics.MixpanelProvider
import com.zendavio.smasbaseuserapp.application.SMASApplication
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.utils.RequestParameter
import kotlinx.android.synthetic.main.activity_my_rentals.*
import kotlinx.android.synthetic.main.activity_profile.*
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The login the tests save and use for the token grant; saving a different password, as the error
 * test does, makes the rentals screen show its error layout.
 */
private const val EMAIL = "rider@example.com"
private const val PASSWORD = "rider-pass-1"

/** The side menu's profile, share-referral-code and my-rentals jobs and the help menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileAndRentalsTest {

    /**
     * A property initializer, so JUnit's new instance per test gives each test its own server.
     */
    private val backend = BackendServer().start()
    private val app = RuntimeEnvironment.getApplication() as SMASApplication

    @After
    fun stop() = backend.stop()

    private fun <A : AbstractSMASActivity> open(cls: Class<A>, password: String = PASSWORD, before: (A) -> Unit = {}): A {
        app.requestParameter = RequestParameter(backend.baseUrl)
        // Sets a fresh RequestParameter without headers. Then the login is saved and before runs
        // on the created activity, so both are in place before setup() runs onCreate, onStart and
        // onResume.
        val controller = Robolectric.buildActivity(cls, Intent(app, cls))
        controller.get().saveLogin(EMAIL, password)
        before(controller.get())
        return controller.setup().get()
    }

    /**
     * Gives up after 200 rounds. Each round advances the looper clock by 20 ms and sleeps 25 ms,
     * so a timeout comes only after at least five seconds of real time and four of looper time.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun openLoadedProfile(): ProfileActivity =
        open(ProfileActivity::class.java).apply { idleUntil { !profile_refreshlayout.isRefreshing } }

    @Test
    fun profileShowsStoredCustomerThenFreshCopyAndOpensPaymentScreen() {
        lateinit var profile: ProfileActivity
        // Assertions inside this block run while the server holds its reply, so they see only what
        // the activity loaded from storage.
        backend.updateCustomer(EMAIL) { // the backend answers once this block ends: the stored customer shows first
            it.credits.add(CreditGrant(5.0, expiresAt = DateTime.now().plusDays(9)))
            val locale = Locale.getDefault()
            Locale.setDefault(Locale.GERMAN) // a locale without a country: the formatter can't place a national number
            try {
                // saveCustomer runs through the before hook, so the stored copy exists when
                // onCreate reads it.
                profile = open(ProfileActivity::class.java) { a -> a.saveCustomer(Customer(firstName = "Stored", lastName = "Copy", mobileNumber = "015112345678")) }
            } finally {
                // Restored in finally, so a failing open() cannot leave later tests with the
                // German locale.
                Locale.setDefault(locale)
            }
            assertEquals("Stored Copy", profile.profile_name.text.toString())
            // The number is shown exactly as it was stored.
            assertEquals("015112345678", profile.profile_mobile_number.text.toString())
            assertTrue(profile.profile_refreshlayout.isRefreshing)
        }

        idleUntil { !profile.profile_refreshlayout.isRefreshing }
        // From here on the values come from the server's customer, not the stored one.
        assertEquals("Robin Rider", profile.profile_name.text.toString())
        assertEquals(View.VISIBLE, profile.profile_payment_layout.visibility)
        assertEquals("xxxx xxxx xxxx 4242", profile.profile_credit_card_number.text.toString())
        assertEquals("12/2030", profile.profile_expiry_date.text.toString())
        assertEquals(1, profile.profile_credits_list.itemCount)
        assertEquals("ROBIN1", profile.profile_referral_code_value.text.toString())
        // The fresh copy has also replaced the stored one.
        assertEquals("Robin", profile.loadCustomer()?.firstName)

        profile.profile_payment_layout.performClick()
        // nextStartedActivity removes the intent it returns from the shadow's queue.
        assertEquals(UpdateStripeActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
    }

    @Test
    fun referralCodeIsSharedFromTheDialogAndNothingOpensWithoutCode() {
        val profile = openLoadedProfile()
        profile.profile_referral_code_layout.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs whatever the button's handler posted to the main looper before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent that carries the referral text.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("ROBIN1"))

        // The poll above emptied the started-activity queue, so the checks below show that a
        // customer without a referral code neither opens a new dialog nor starts anything.
        profile.openShareReferralCodeDialog(profile.loadCustomer()!!.copy(referralCode = null))
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertNull(shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun helpMenuOpensFaqDialsSupportAndHidesTutorialOnRequest() {
        val profile = openLoadedProfile()
        val menu = profile.profile_toolbar.menu
        assertTrue(menu.findItem(R.id.menu_item_faq).isVisible)

        // clickMenuItem goes through the activity's options-item handling, the same path as a tap.
        shadowOf(profile).clickMenuItem(R.id.menu_item_faq)
        val faq = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, faq.action)
        assertEquals(profile.getString(R.string.faq_url), faq.dataString)

        shadowOf(profile).clickMenuItem(R.id.menu_item_call_support)
        val dial = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + profile.getString(R.string.support_phone_number), dial.dataString)

        // Hides the tutorial item in the same toolbar menu that was read above.
        profile.setMenuItemTutorialVisible(false)
        assertFalse(menu.findItem(R.id.menu_item_tutorial).isVisible)
    }

    /** 17 finished rentals over 4 days (5 a day), newest first as the list asks. */
    private fun finishRentals(count: Int) {
        // Each of the count rentals is quick-started, finished at once and then backdated. Index i
        // goes back i / 5 days and i seconds, so 0–4 land today, 5–9 one day back, 10–14 two and
        // 15–16 three, and a lower index is always newer.
        val http = OkHttpClient()
        // Gets an access token with the OAuth password grant, using the client id and secret from
        // the server's seed.
        val token = JSONObject(http.newCall(Request.Builder().url(backend.baseUrl + "connect/token").post(
            FormBody.Builder().add("grant_type", "password").add("username", EMAIL).add("password", PASSWORD)
                .add("client_id", backend.seed.clientId).add("client_secret", backend.seed.clientSecret).build()
        ).build()).execute().body()!!.string()).getString("access_token")
        repeat(count) { i ->
            http.newCall(Request.Builder().url(backend.baseUrl + "api/my/rentals/quick-start")
                .header("Authorization", "Bearer $token")
                .post(RequestBody.create(MediaType.get("application/json"), """{"vehicle_id":"v-berlin-1"}""")).build())
                .execute().close()
            // The !! fails at once if the quick-start call above left no current rental to finish.
            backend.finishCurrentRentalOf(EMAIL)!!.firstRidingAt = DateTime.now().minusDays(i / 5).minusSeconds(i)
        }
    }

    @Test
    fun myRentalsLoadsPagesUntilNoneAreLeftWithHeadersPerDay() {
        finishRentals(17)
        val rentals = open(MyRentalsActivity::class.java)
        val list = rentals.my_rentals_recyclerview
        // The first load brings 15 of the 17 rentals; the other two come only after scrolling
        // below.
        idleUntil { list.itemCount == 15 && !rentals.my_rentals_swiperefreshlayout.isRefreshing }

        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            val position = list.getChildAdapterPosition(child)
            // Only children that are laid out are checked. A header sits exactly on the first
            // rental of each day, positions 0, 5, 10 and 15, because finishRentals changes the day
            // every five rentals.
            assertEquals(position % 5 == 0, list.layoutManager!!.getTopDecorationHeight(child) > 0)
        }
        assertTrue(child(list, 0).findViewById<TextView>(R.id.listitem_rental_riding_time).text.isNotEmpty())

        // Scrolling to the last loaded item makes the list ask for the next page, which holds the
        // remaining two.
        list.scrollToPosition(14)
        idleUntil { list.itemCount == 17 && !rentals.my_rentals_swiperefreshlayout.isRefreshing }
        list.scrollToPosition(16)
        idleUntil { list.findViewHolderForAdapterPosition(16) != null }
        // Still 17 once the last item is bound: no further page is added when none are left.
        assertEquals(17, list.itemCount)
    }

    private fun child(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun myRentalsShowsEmptyListAndOnErrorTheRetryLayout() {
        // With the wrong password the calls fail, so the error layout replaces the list.
        val failing = open(MyRentalsActivity::class.java, password = "wrong")
        idleUntil { failing.my_rentals_error_layout.visibility == View.VISIBLE }
        assertEquals(View.GONE, failing.my_rentals_swiperefreshlayout.visibility)

        failing.saveLogin(EMAIL, PASSWORD)
        // Retry reloads with the corrected login saved just above.
        failing.my_rentals_button_retry.performClick()
        idleUntil { failing.my_rentals_error_layout.visibility == View.GONE }
        assertEquals(View.VISIBLE, failing.my_rentals_swiperefreshlayout.visibility)
        // This test's own server has no finished rentals for the account, so the loaded list is
        // empty but still shown.
        assertEquals(0, failing.my_rentals_recyclerview.itemCount)
    }

    @Test
    fun analyticsWithATokenReachMixpanel() {
        // Replaces the app's analytics with one that sends only to Mixpanel under a fixed token,
        // which mixpanelRows filters on.
        app.analytics = Analytics().apply { addProvider(MixpanelProvider("test-token")) }
        app.analytics.onCreate(app)
        val profile = openLoadedProfile()
        // Tapping the referral row and sharing from its dialog should yield the three referral
        // events asserted below.
        profile.profile_referral_code_layout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Sends the people properties whose $set row is checked below.
        profile.updateAnalyticsCustomerData(profile.loadCustomer()!!)

        // Waits for four event rows, then only checks that the three referral events are among
        // them, since other events may be queued as well.
        val events = mixpanelRows("events", 4).map { JSONObject(it).getString("event") }
        assertTrue(events.containsAll(listOf("Referral Code Clicked", "Referral Code Screen", "Referral Code Shared")))
        val people = mixpanelRows("people", 2).map { JSONObject(it) }
        // The $add row carries a click counter increment of one; the $set row carries the
        // customer's first name.
        assertEquals(1, people.first { it.has("\$add") }.getJSONObject("\$add").getInt("Share Referral Code Clicks"))
        val set = people.first { it.optJSONObject("\$set")?.has("\$first_name") == true }.getJSONObject("\$set")
        assertEquals("Robin", set.getString("\$first_name"))
    }

    /** What MixpanelAPI queued for the test token (its worker thread writes them to its database). */
    private fun mixpanelRows(table: String, atLeast: Int): List<String> {
        // Assigned inside the lambda, so the rows of the last poll are what gets returned.
        var rows = listOf<String>()
        idleUntil {
            // The file exists only once the library's worker has written to it, so a missing file
            // counts as no rows yet.
            val file = app.getDatabasePath("mixpanel")
            // Opened read-only and closed each round, so every poll sees the rows committed since
            // the last one.
            rows = if (!file.exists()) listOf() else SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT data FROM $table WHERE token = ?", arrayOf("test-token")).use { c ->
                    generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
                }
            }
            rows.size >= atLeast
        }
        return rows
    }
}
