/*
 * Sign-in screen that checks the username and password fields, requests an access token, then
 * fetches the current customer before closing with RESULT_OK. The keyboard's Go action on the
 * password field and the login button both lead to the same validation step. A failure at either
 * network stage clears the button's loading state and goes to onAPIError. saveLogin and
 * saveAccessToken run before the customer request, so they run even if that request later fails.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.androidtools.ActivityTools
import com.zendavio.androidtools.GeneralTools
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.entities.AccessToken

class LoginActivity : AbstractSMASActivity() {

    override fun getDialogStyle(): Int = 0

    override fun getThemeId(): Int? = if (isDarkTheme()) R.style.AppTheme_Dark_Login else R.style.AppTheme_Light_Login

    override fun useHomeAsUp(): Boolean = true

    override fun showHelpMenu(): Boolean = true

    /**
     * The darkness of login_back_bottom decides this, and getThemeId uses the result to pick the
     * dark or light login theme.
     */
    override fun isDarkTheme(): Boolean = GeneralTools.isColorDark(ContextCompat.getColor(this, R.color.login_back_bottom))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setSupportActionBar(findViewById<Toolbar>(R.id.login_toolbar))

        trackAnalyticsEvent(AnalyticsEvent.LoginScreen)

        findViewById<TextInputEditText>(R.id.login_editText_password).setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_GO) {
                onLoginClicked()
                true
            } else {
                false
            }
        }

        findViewById<MaterialLoadingButton>(R.id.login_button).setOnClickListener { onLoginClicked() }

        findViewById<AppCompatButton>(R.id.forgot_password).setOnClickListener { onForgotPasswordClicked() }
    }

    private fun onForgotPasswordClicked() {
        val intent = Intent(this, ResetPasswordActivity::class.java)
        // The trimmed username text goes out as "email" and may be empty.
        intent.putExtra("email", findViewById<TextInputEditText>(R.id.login_editText_username).text.toString().trim())
        startActivity(intent)
        useNextTransition()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        ActivityTools.hideKeyboard(this)
        // The keyboard is hidden and the slide-down transition applied after the default back
        // handling.
        useSlideDownTransition()
    }

    private fun onLoginClicked() {
        val username = findViewById<TextInputEditText>(R.id.login_editText_username).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.login_editText_password).text.toString().trim()

        // Username is checked first, so with both fields empty only it gets focus. Both values are
        // trimmed, and nothing is sent until both are non-empty.
        when {
            TextUtils.isEmpty(username) -> findViewById<TextInputEditText>(R.id.login_editText_username).requestFocus()
            TextUtils.isEmpty(password) -> findViewById<TextInputEditText>(R.id.login_editText_password).requestFocus()
            else -> {
                trackAnalyticsEvent(AnalyticsEvent.LoginClicked)
                ActivityTools.hideKeyboard(this)
                startLogin(username, password)
            }
        }
    }

    private fun startLogin(username: String, password: String) {
        // Only the error callbacks reset loading, because the success path finishes the activity.
        findViewById<MaterialLoadingButton>(R.id.login_button).loading = true

        fetchAccessToken(this, { onNewAccessToken(username, password, it) }, {
            findViewById<MaterialLoadingButton>(R.id.login_button).loading = false
            onAPIError(it)
        }, username, password)
    }

    private fun onNewAccessToken(username: String, password: String, accessToken: AccessToken) {
        saveLogin(username, password)
        saveAccessToken(accessToken)

        fetchCurrentCustomer({
            saveCustomer(it)
            getAnalytics()?.updateCustomerData(this, it, true)
            trackAnalyticsEvent(AnalyticsEvent.LoginSuccessful)
            // The result is set before finish() so the calling screen receives it.
            setResult(Activity.RESULT_OK)
            finish()
            useSlideDownTransition()
        }, {
            onAPIError(it)
            findViewById<MaterialLoadingButton>(R.id.login_button).loading = false
        })
    }
}
