/*
 * The launcher screen sets up a toolbar with a drawer toggle and a side menu, then requests the
 * configuration and adds the map fragment only after that request answers. The side menu is built
 * from the login state, and onLoginChanged rebuilds it and tells the map whenever a login,
 * registration or logout completes. Tutorial requests, payment updates, location-settings results
 * and back presses are passed on to the map fragment when it exists. The fragment is never cached;
 * each use looks it up in the container, so every call on it tolerates its absence.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.saveObject
import com.zendavio.smasbaseuserapp.fragments.MapFragment
import com.zendavio.smasbaseuserapp.fragments.REQUEST_CODE_LOCATION_SETTINGS
import com.zendavio.smascorelib.apiCalls.fetchConfiguration
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep

/**
 * Item ids are also the order argument of Menu.add, so entries sort by their hundreds: the 20x
 * profile entries first, then the 30x service ones, with logout (501) last.
 */
private const val MENU_ITEM_EMPTY = 100
private const val MENU_GROUP_PROFILE = 200
private const val MENU_PROFILE = 201
private const val MENU_LOGIN = 202
private const val MENU_REGISTER = 203
private const val MENU_MY_RENTALS = 204
private const val MENU_GROUP_SERVICE = 300
private const val MENU_SERVICE_FAQ = MENU_GROUP_SERVICE + 2
private const val MENU_SERVICE_IMPRINT = MENU_GROUP_SERVICE + 3
private const val MENU_SHARE_REFERRAL_CODE = MENU_GROUP_SERVICE + 4
private const val MENU_GROUP_LOGOUT = 500
private const val MENU_LOGOUT = 501
private const val CONFIGURATION_KEY = "configuration"
/**
 * Login and registration results both lead to the same refresh; these codes must stay distinct
 * from REQUEST_CODE_LOCATION_SETTINGS, which onActivityResult forwards separately.
 */
private const val REQUEST_CODE_LOGIN = 123
private const val REQUEST_CODE_REGISTER = 124

/**
 * The launcher: the map (MapFragment) under a toolbar, the side menu in a drawer. The intent's
 * action (the current-rental notification's buttons send one) goes to the map as its "action".
 */
class MapActivity : AbstractSMASActivity() {

    /**
     * This is null until showMap's transaction has been applied, for example while the
     * configuration request is still running.
     */
    private val mapFragment: MapFragment?
        get() = supportFragmentManager.findFragmentById(R.id.map_fragment_container) as MapFragment?

    override fun isDarkTheme(): Boolean = false

    override fun showHelpMenu(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        val toolbar = findViewById<Toolbar>(R.id.map_toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.map_drawerLayout)
        // The toggle puts the drawer icon into the toolbar; syncState makes that icon match
        // whether the drawer is currently open.
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.map_menu_open, R.string.map_menu_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        // The drawer closes before the item is handled, and returning true marks the item as
        // selected.
        findViewById<NavigationView>(R.id.map_navigationView).setNavigationItemSelectedListener {
            drawer.closeDrawer(GravityCompat.START)
            onSideMenuItemSelected(it.itemId)
            true
        }
        buildSideMenu()
        // The map starts once the configuration (cities, scan button) is stored; on an error with
        // the one stored before, or the default.
        fetchConfiguration({
            saveObject(CONFIGURATION_KEY, it)
            showMap()
        }, {
            onAPIError(it)
            showMap()
        })
    }

    private fun showMap() {
        // After recreation the fragment manager already holds the restored map, so no second
        // fragment is stacked; a reply that arrives while the activity is finishing adds nothing.
        if (mapFragment != null || isFinishing) return
        val fragment = MapFragment()
        // The launching intent's action may be null, and then null is stored as the argument.
        fragment.arguments = Bundle().apply { putString(MapFragment.EXTRA_ACTION, intent.action) }
        // The commit allows state loss because the configuration callback can arrive after the
        // activity's state has been saved.
        supportFragmentManager.beginTransaction().add(R.id.map_fragment_container, fragment).commitAllowingStateLoss()
    }

    /**
     * Profile and my rentals when logged in, login and register otherwise; the service entries;
     * logout when logged in.
     */
    private fun buildSideMenu() {
        val menu = findViewById<NavigationView>(R.id.map_navigationView).menu
        // Clearing first lets onLoginChanged call this again without duplicating entries.
        menu.clear()
        if (hasLogin()) {
            menu.add(MENU_GROUP_PROFILE, MENU_PROFILE, MENU_PROFILE, R.string.map_menu_profile)
            menu.add(MENU_GROUP_PROFILE, MENU_MY_RENTALS, MENU_MY_RENTALS, R.string.map_menu_my_rentals)
        } else {
            menu.add(MENU_GROUP_PROFILE, MENU_LOGIN, MENU_LOGIN, R.string.map_menu_login)
            menu.add(MENU_GROUP_PROFILE, MENU_REGISTER, MENU_REGISTER, R.string.map_menu_register)
        }
        if (hasFAQUrl()) menu.add(MENU_GROUP_SERVICE, MENU_SERVICE_FAQ, MENU_SERVICE_FAQ, R.string.map_menu_faq)
        menu.add(MENU_GROUP_SERVICE, MENU_SERVICE_IMPRINT, MENU_SERVICE_IMPRINT, R.string.map_menu_imprint)
        // Both a login and a stored customer with a referral code are needed; a logged-in user
        // without one gets no share entry.
        if (hasLogin() && loadCustomer()?.referralCode != null) {
            menu.add(MENU_GROUP_SERVICE, MENU_SHARE_REFERRAL_CODE, MENU_SHARE_REFERRAL_CODE, R.string.map_menu_share_referral_code)
        }
        if (hasLogin()) menu.add(MENU_GROUP_LOGOUT, MENU_LOGOUT, MENU_LOGOUT, R.string.map_menu_logout)
    }

    private fun onSideMenuItemSelected(itemId: Int) {
        when (itemId) {
            MENU_PROFILE -> startActivity(Intent(this, ProfileActivity::class.java))
            MENU_LOGIN -> openLoginActivity()
            MENU_REGISTER -> onRegisterClicked()
            MENU_MY_RENTALS -> startActivity(Intent(this, MyRentalsActivity::class.java))
            MENU_SERVICE_FAQ -> startFAQ()
            MENU_SERVICE_IMPRINT -> openURL(getString(R.string.imprint_url))
            // Without a stored customer, selecting this entry does nothing.
            MENU_SHARE_REFERRAL_CODE -> loadCustomer()?.let { openShareReferralCodeDialog(it) }
            MENU_LOGOUT -> {
                trackAnalyticsEvent(AnalyticsEvent.LogoutClicked)
                getAnalytics()?.logout(this)
                logout()
                clearCustomer()
                // NavigationView refreshes its list only after the item-selected callback is over.
                findViewById<NavigationView>(R.id.map_navigationView).post { onLoginChanged() }
            }
        }
    }

    /**
     * The result comes back to onActivityResult, where an OK result refreshes the menu and the
     * map.
     */
    fun openLoginActivity() {
        startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_CODE_LOGIN)
        useSlideUpTransition()
    }

    fun onRegisterClicked() {
        openRegistrationWith(null)
    }

    /**
     * A null step is put into the intent as it is; onRegisterClicked uses that to start
     * registration without a chosen step.
     */
    fun openRegistrationWith(step: RegisterStep?) {
        startActivityForResult(Intent(this, RegisterActivity::class.java).putExtra(RegisterActivity.EXTRA_STEP, step), REQUEST_CODE_REGISTER)
        useSlideUpTransition()
    }

    fun startTutorial(tutorial: ArrayList<TutorialStep>) {
        startActivity(Intent(this, TutorialActivity::class.java).putParcelableArrayListExtra(TutorialActivity.EXTRA_TUTORIAL, tutorial))
        useSlideUpTransition()
    }

    /**
     * Called after a successful login or registration and after logout, so the menu and the map
     * always change together.
     */
    private fun onLoginChanged() {
        buildSideMenu()
        mapFragment?.onLoginChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the tutorial item is handled here, and only by the map; a missing map still
        // consumes the click.
        if (item.itemId == R.id.menu_item_tutorial) {
            mapFragment?.startTutorial()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled login or registration leaves the menu and the map untouched.
        if ((requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_REGISTER) && resultCode == Activity.RESULT_OK) {
            onLoginChanged()
        }
        // The location settings resolution (LocationSettingsFailureListener) answers to the activity.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) mapFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPaymentUpdated(customer: Customer) {
        mapFragment?.onPaymentUpdated(customer)
    }

    /**
     * Back first closes an open drawer, then lets the map consume it; a missing map yields null,
     * which is not true, so the default back handling runs.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.map_drawerLayout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else if (mapFragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }
}
