// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_register (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.stepstone.stepper.StepperLayout
import com.zendavio.smasbaseuserapp.R

/**
 * No cache here, unlike the plugin's per-activity view cache.
 */
val Activity.register_toolbar: Toolbar get() = findViewById(R.id.register_toolbar)
val Activity.register_stepperLayout: StepperLayout get() = findViewById(R.id.register_stepperLayout)
