// Stand-in for Google Play services location (play-services-location) LocationRequest: the served
// library needs Google Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.location;

/**
 * A request with the default settings; the settings check only asks for an enabled provider.
 */
public final class LocationRequest {

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
