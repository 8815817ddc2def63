// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_profile (compiler plugin not loadable under kotlin-maven-plugin; written from this app's callers).
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jaychang.srv.SimpleRecyclerView
import com.zendavio.smasbaseuserapp.R

/**
 * Each access calls findViewById anew, whereas kotlin-android-extensions caches found views per
 * activity.
 */
val Activity.profile_toolbar: Toolbar get() = findViewById(R.id.profile_toolbar)
val Activity.profile_refreshlayout: SwipeRefreshLayout get() = findViewById(R.id.profile_refreshlayout)
val Activity.personal_data_title: TextView get() = findViewById(R.id.personal_data_title)
val Activity.personal_data_divider: View get() = findViewById(R.id.personal_data_divider)
val Activity.profile_name: TextView get() = findViewById(R.id.profile_name)
val Activity.profile_street: TextView get() = findViewById(R.id.profile_street)
val Activity.profile_place: TextView get() = findViewById(R.id.profile_place)
val Activity.profile_country: TextView get() = findViewById(R.id.profile_country)
val Activity.profile_mobile_number: TextView get() = findViewById(R.id.profile_mobile_number)
val Activity.profile_payment_layout: LinearLayout get() = findViewById(R.id.profile_payment_layout)
val Activity.profile_credit_card_number: TextView get() = findViewById(R.id.profile_credit_card_number)
val Activity.profile_expiry_date: TextView get() = findViewById(R.id.profile_expiry_date)
val Activity.profile_credits_section_title: TextView get() = findViewById(R.id.profile_credits_section_title)
val Activity.profile_credits_list: SimpleRecyclerView get() = findViewById(R.id.profile_credits_list)
val Activity.profile_referral_code_divider: View get() = findViewById(R.id.profile_referral_code_divider)
val Activity.profile_referral_code_layout: LinearLayout get() = findViewById(R.id.profile_referral_code_layout)
val Activity.profile_referral_code_value: TextView get() = findViewById(R.id.profile_referral_code_value)
