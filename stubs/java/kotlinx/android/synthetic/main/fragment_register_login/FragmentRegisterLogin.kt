// Stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_register_login (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.fragment_register_login

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.zendavio.smasbaseuserapp.R

/**
 * requireView throws when the fragment has no view, where the plugin's cached lookup returns null.
 */
val Fragment.register_editText_username: TextInputEditText get() = requireView().findViewById(R.id.register_editText_username)
val Fragment.register_editText_password: TextInputEditText get() = requireView().findViewById(R.id.register_editText_password)
val Fragment.register_switch_marketing_messages: SwitchCompat get() = requireView().findViewById(R.id.register_switch_marketing_messages)
