// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_my_rentals (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.activity_my_rentals

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jaychang.srv.SimpleRecyclerView
import com.zendavio.smasbaseuserapp.R

/**
 * Searches on every access, whereas the plugin caches found views per activity.
 */
val Activity.my_rentals_toolbar: Toolbar get() = findViewById(R.id.my_rentals_toolbar)
val Activity.my_rentals_swiperefreshlayout: SwipeRefreshLayout get() = findViewById(R.id.my_rentals_swiperefreshlayout)
val Activity.my_rentals_recyclerview: SimpleRecyclerView get() = findViewById(R.id.my_rentals_recyclerview)
val Activity.my_rentals_error_layout: LinearLayout get() = findViewById(R.id.my_rentals_error_layout)
val Activity.my_rentals_button_retry: Button get() = findViewById(R.id.my_rentals_button_retry)
