// Stand-in for Google Play services location (play-services-location) FusedLocationProviderClient:
// the served library needs Google Play services, which Robolectric lacks (written from this app's
// callers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Hands on the device's location from Android's LocationManager.
 */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The newer of the GPS and network providers' last known locations; null when neither has
     * one. Fails with SecurityException without a location permission.
     */
    public Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location newest = gps;
            if (network != null && (gps == null || network.getTime() > gps.getTime())) {
                newest = network;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
