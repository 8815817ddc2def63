// Stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_register_registration_code (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.fragment_register_registration_code

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.smasbaseuserapp.R

/**
 * Uncached, and throws without a view, unlike the plugin.
 */
val Fragment.register_edit_text_registration_code: TextInputEditText get() = requireView().findViewById(R.id.register_edit_text_registration_code)
