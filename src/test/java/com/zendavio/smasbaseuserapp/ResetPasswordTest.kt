/*
 * Drives ResetPasswordActivity against a backend from TestSupport.startBackend, submitting through
 * the field's Go action the way a keyboard would. An empty address and then a malformed one are
 * refused with toasts before any request is sent. A valid address then makes the server store a
 * reset token, and the screen switches to its sent state.
 */
package com.zendavio.smasbaseuserapp

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zendavio.smasbaseuserapp.TestSupport.startBackend
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.ResetPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    /**
     * A fresh server for each test instance, stopped in tearDown.
     */
    private val server = startBackend()

    @After
    fun tearDown() = server.stop()

    @Test
    fun checksTheEmailPostsTheResetMailAndSaysItWasSent() {
        // An empty extra makes the field start blank, so the first submit hits the empty check.
        val intent = Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity::class.java).putExtra("email", "")
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
        val mail = activity.findViewById<EditText>(R.id.reset_password_mail)

        // The Go action runs the same submit as the on-screen button.
        mail.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(activity.getString(R.string.reset_password_username_empty_message), ShadowToast.getTextOfLatestToast())
        // The field takes focus so the user can correct it.
        assertTrue(mail.isFocused)

        mail.setText("rider-at-example")
        mail.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(activity.getString(R.string.reset_password_username_invalid_message), ShadowToast.getTextOfLatestToast())
        // The seeded customer still has no token, which shows the malformed address sent no
        // request.
        assertNull(server.customer("rider@example.com")!!.resetPasswordToken)

        mail.setText("rider@example.com")
        mail.onEditorAction(EditorInfo.IME_ACTION_GO)
        val message = activity.findViewById<TextView>(R.id.reset_password_message)
        // The request runs asynchronously, so the test polls until the success text appears.
        waitFor { message.text == activity.getString(R.string.reset_password_successful_message) }
        assertNotNull(server.customer("rider@example.com")!!.resetPasswordToken)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.reset_password_mail_button).visibility)
        // After success the button is hidden and the field is disabled.
        assertFalse(mail.isEnabled)
    }
}
