/*
 * Exercises the login screen through its views against a backend started for each test. login()
 * fills both fields and fires the GO editor action on the password field, as the keyboard would.
 * Blank input is caught on the screen by moving focus to the empty field. Real attempts go to the
 * backend, and end either in a toast or in the activity finishing with RESULT_OK after saving the
 * login, token and customer.
 */
package com.zendavio.smasbaseuserapp

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.zendavio.smasbaseuserapp.TestSupport.startBackend
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.LoginActivity
import com.zendavio.smasbaseuserapp.activities.ResetPasswordActivity
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val server = startBackend()
    /**
     * Property initializers run top to bottom, so the backend is already running when the activity
     * is built. The two view fields below need the activity to exist first.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val username = activity.findViewById<EditText>(R.id.login_editText_username)
    private val password = activity.findViewById<EditText>(R.id.login_editText_password)

    @After
    fun tearDown() = server.stop()

    private fun login(user: String, pass: String) {
        username.setText(user)
        password.setText(pass)
        password.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    @Test
    fun emptyFieldsTakeFocusAndForgotPasswordPassesTheEmail() {
        // A username of one space counts as empty, so focus goes there. Once a username is given,
        // a blank password takes the focus instead.
        login(" ", "")
        assertTrue(username.isFocused)
        login("rider@example.com", " ")
        assertTrue(password.isFocused)

        activity.findViewById<View>(R.id.forgot_password).performClick()
        // The forgot-password link must start ResetPasswordActivity and pass the typed username as
        // the email extra.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, started.component!!.className)
        assertEquals("rider@example.com", started.getStringExtra("email"))
    }

    @Test
    fun wrongPasswordShowsTheIdentityServersMessage() {
        login("rider@example.com", "wrong")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.identity_server_wrong_credentials_message), ShadowToast.getTextOfLatestToast())
        // After a failed attempt the button must leave its loading state, and no login may be
        // stored.
        assertFalse(activity.findViewById<MaterialLoadingButton>(R.id.login_button).loading)
        assertFalse(activity.hasLogin())
    }

    @Test
    fun rightCredentialsSaveLoginTokenAndCustomerAndFinishOk() {
        login("rider@example.com", "rider-pass-1")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("rider@example.com", activity.loadUsername())
        assertNotNull(activity.securePreferences.getString("access_token_1", null))
        assertEquals("rider@example.com", activity.loadCustomer()!!.email)
    }
}
