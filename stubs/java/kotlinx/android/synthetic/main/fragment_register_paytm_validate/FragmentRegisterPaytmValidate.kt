// Stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_register_paytm_validate (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.fragment_register_paytm_validate

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton

/**
 * Uncached, and throws without a view, where the plugin caches and returns null.
 */
val Fragment.registration_paytm_validate_text_view: TextView get() = requireView().findViewById(R.id.registration_paytm_validate_text_view)
val Fragment.registration_paytm_otp: TextInputEditText get() = requireView().findViewById(R.id.registration_paytm_otp)
val Fragment.resend_otp_action: LoadingButton get() = requireView().findViewById(R.id.resend_otp_action)
