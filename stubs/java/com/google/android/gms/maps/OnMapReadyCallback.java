// Stand-in for Google Maps (play-services-maps) OnMapReadyCallback: the served library needs
// Google Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
