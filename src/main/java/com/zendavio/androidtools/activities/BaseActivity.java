/*
 * Gives the app's activities shared helpers on top of AppCompatActivity: a lazily created
 * preferences object, overridable hooks for the dialog theme and the loading state, debug logging,
 * intents that open a URL, the app's settings page or a maps route, and paired transition
 * animations. The hooks do nothing by default, so a subclass overrides only what its screen needs.
 * The transition helpers call overridePendingTransition, so they take effect only right after
 * startActivity or finish.
 */
package com.zendavio.androidtools.activities;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavio.androidtools.R;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.misc.SecurePreferences;

/**
 * Base of the app's activities: the stored preferences, dialog style, loading state, logging,
 * opening pages and apps, and the screen transitions.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private SecurePreferences securePreferences;

    /**
     * Created on the first call and returned for every later call.
     */
    public SecurePreferences getSecurePreferences() {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(this);
        }
        return securePreferences;
    }

    /**
     * The theme for dialogs of this activity; 0 takes the activity's own dialog theme.
     */
    public int getDialogStyle() {
        return 0;
    }

    /**
     * Shows or hides this screen's loading state; screens with a loading view override this.
     */
    public void setLoading(boolean loading) {
    }

    /**
     * The tag is the simple name of the runtime subclass; a null argument logs "null".
     */
    public void log(Object o) {
        Log.d(getClass().getSimpleName(), String.valueOf(o));
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; if no app does, startActivity throws
     * ActivityNotFoundException.
     */
    public void openURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the system settings page of this app, e.g. to grant a permission that was denied.
     */
    public void openInstalledAppDetails() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Opens a maps app with the route from the current position to the given one.
     */
    public void startDirectionsViaIntent(double latitude, double longitude, DirectionsMode mode) {
        // Coordinates go in as Java doubles: 52.5 and 13.4 in walking mode give
        // destination=52.5,13.4&travelmode=walking.
        openURL("https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude
                + "&travelmode=" + mode.name());
    }

    public void useSlideUpTransition() {
        overridePendingTransition(R.anim.core_slide_up_in, R.anim.core_stay);
    }

    public void useSlideDownTransition() {
        overridePendingTransition(R.anim.core_stay, R.anim.core_slide_down_out);
    }

    public void useNextTransition() {
        overridePendingTransition(R.anim.core_slide_left_in, R.anim.core_slide_left_out);
    }

    public void useBackTransition() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
