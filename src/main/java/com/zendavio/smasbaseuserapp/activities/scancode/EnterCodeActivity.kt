/*
 * Screen where the user types a vehicle code instead of scanning it. The Start button and the
 * keyboard's Go action both submit through startClicked into the shared lookup. When the
 * configured format is DIGITS_ONLY, the field gets a number input type. While the lookup runs,
 * setLoading shows the button's spinner and disables the field. On success the screen logs an
 * analytics event and closes, leaving the result that the base class set.
 */
package com.zendavio.smasbaseuserapp.activities.scancode

import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.zendavio.smasbaseuserapp.extensions.loadConfiguration
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smascorelib.entities.configuration.ScanCodeFormat

class EnterCodeActivity : AbstractCodeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_code)
        setSupportActionBar(findViewById<Toolbar>(R.id.enter_code_toolbar))

        findViewById<MaterialLoadingButton>(R.id.enter_code_button_start).setOnClickListener { startClicked() }

        // Only the input type changes here; characters that are not digits are not filtered out by
        // this code.
        if (loadConfiguration().scanCode.format == ScanCodeFormat.DIGITS_ONLY) {
            findViewById<TextInputEditText>(R.id.enter_code_editText_code).inputType = InputType.TYPE_CLASS_NUMBER
        }

        findViewById<TextInputEditText>(R.id.enter_code_editText_code).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                startClicked()
                // Returning true consumes the Go action; returning false leaves any other editor
                // action to its default handling.
                return@setOnEditorActionListener true
            }
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the keyboard opens again when the user comes back to this
        // screen.
        findViewById<TextInputEditText>(R.id.enter_code_editText_code).requestFocusAndShowKeyboard()
    }

    private fun startClicked() {
        // Empty or whitespace text is still passed on, and the base class then ignores it without
        // a request.
        findViewById<TextInputEditText>(R.id.enter_code_editText_code).text?.let {
            // The error callback is empty because the base class already shows a toast or hands
            // the error to onAPIError.
            checkCodeAndSetResult(it.toString(),
                    onSuccess = {
                        trackAnalyticsEvent(AnalyticsEvent.VehicleEnterCodeExecuted, it.createAnalyticsMap())
                        finish()
                        useSlideDownTransition()
                    },
                    onError = {})
        }
    }

    /**
     * The base class calls this before the request and after it ends, so the field cannot be
     * edited while a lookup is running.
     */
    override fun setLoading(loading: Boolean) {
        findViewById<MaterialLoadingButton>(R.id.enter_code_button_start).loading = loading
        findViewById<TextInputEditText>(R.id.enter_code_editText_code).isEnabled = !loading
    }

    /**
     * These overrides give the base activity up navigation, a light theme and a help menu for this
     * screen.
     */
    override fun useHomeAsUp(): Boolean {
        return true
    }

    override fun isDarkTheme(): Boolean {
        return false
    }

    override fun showHelpMenu(): Boolean {
        return true
    }

}
