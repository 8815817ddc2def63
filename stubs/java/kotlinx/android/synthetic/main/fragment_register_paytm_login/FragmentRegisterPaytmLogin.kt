// Stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_register_paytm_login (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.fragment_register_paytm_login

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.zendavio.smasbaseuserapp.R

/**
 * Throws when the fragment has no view, where the plugin gives null.
 */
val Fragment.registration_payment_paytm_mobile_number_ccp: CountryCodePicker get() = requireView().findViewById(R.id.registration_payment_paytm_mobile_number_ccp)
val Fragment.registration_payment_paytm_mobile_number: TextInputEditText get() = requireView().findViewById(R.id.registration_payment_paytm_mobile_number)
