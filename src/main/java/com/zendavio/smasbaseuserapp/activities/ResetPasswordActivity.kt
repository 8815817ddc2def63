/*
 * Lets a user ask for a password-reset mail. The mail field is filled in from the "email" intent
 * extra, and both the button and the keyboard's Go action run the same check-then-send path. The
 * check shows a toast and focuses the field when the address is empty or does not match the email
 * pattern. While postResetPassword runs, the button shows its loading state. On success the button
 * is hidden, the field is disabled and a confirmation text appears; on failure loading is cleared
 * and the error goes to onAPIError.
 */
package com.zendavio.smasbaseuserapp.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.apiCalls.postResetPassword
import com.zendavio.smascorelib.entities.ResetPasswordData

class ResetPasswordActivity: AbstractSMASActivity() {
    override fun isDarkTheme(): Boolean = false
    override fun showHelpMenu(): Boolean = true
    override fun useHomeAsUp(): Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setSupportActionBar(findViewById(R.id.reset_password_toolbar))

        findViewById<LoadingButton>(R.id.reset_password_mail_button).setOnClickListener {
            onResetPasswordClicked()
        }

        // When the "email" extra is absent, getStringExtra gives null and the field starts empty.
        findViewById<TextInputEditText>(R.id.reset_password_mail).setText(intent.getStringExtra("email"))

        findViewById<TextInputEditText>(R.id.reset_password_mail)
            .setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onResetPasswordClicked()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }


    }

    private fun onResetPasswordClicked() {
        if (!verifyResetMail()) {
            return
        }
        // Loading starts only after validation passes, so a rejected address never shows the
        // spinner.
        setLoading(true)
        val mail = findViewById<TextInputEditText>(R.id.reset_password_mail).text.toString()
        val resetData = ResetPasswordData(mail)
        // The first lambda handles success and the second handles failure. Each path clears
        // loading itself: the success path through onResetPasswordMailSent, the failure path
        // before reporting the error.
        postResetPassword(resetData, {
            onResetPasswordMailSent()
        }, {
            setLoading(false)
            onAPIError(it)
        })

    }

    private fun onResetPasswordMailSent() {
        setLoading(false)
        val message = findViewById<TextView>(R.id.reset_password_message)
        message.text = getString(R.string.reset_password_successful_message)
        // Hiding the button and disabling the field stop a second request from being sent for the
        // same screen.
        findViewById<LoadingButton>(R.id.reset_password_mail_button).visibility = View.GONE
        findViewById<TextInputEditText>(R.id.reset_password_mail).isEnabled = false
    }

    private fun verifyResetMail(): Boolean {
        val mail = findViewById<TextInputEditText>(R.id.reset_password_mail).text
        // Empty input is checked first, so it gets its own message instead of the invalid-address
        // one.
        if (TextUtils.isEmpty(mail)) {
            findViewById<TextInputEditText>(R.id.reset_password_mail).requestFocus()

            val toast =
                Toast.makeText(this, getString(R.string.reset_password_username_empty_message), Toast.LENGTH_SHORT)
            toast.show()
            return false
        }
        // EMAIL_ADDRESS needs a domain after the @, so for example "user@" fails here and shows
        // the invalid message.
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            findViewById<TextInputEditText>(R.id.reset_password_mail).requestFocus()

            val toast =
                Toast.makeText(this, getString(R.string.reset_password_username_invalid_message), Toast.LENGTH_SHORT)
            toast.show()
            return false
        }
        return true
    }

    /**
     * Base-class hook; on this screen, loading only changes the send button's state.
     */
    override fun setLoading(loading: Boolean) {
        findViewById<LoadingButton>(R.id.reset_password_mail_button).setLoading(loading)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition runs after the default back handling, and the Up arrow below routes
        // through here too.
        useBackTransition()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
