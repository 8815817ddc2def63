// Stand-in for Google Play services location (play-services-location) LocationSettingsResponse:
// the served library needs Google Play services, which Robolectric lacks (written from this app's
// callers).
package com.google.android.gms.location;

/**
 * The answer of a passed settings check; it carries nothing the app reads.
 */
public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
