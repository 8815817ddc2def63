// Stand-in for Google Maps (play-services-maps) CameraUpdateFactory: the served library needs
// Google Play services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, WebMercator.clampZoom(zoom)));
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit the map view less its
     * padding and padding px on every side. Throws IllegalStateException while the view has no
     * size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            int width = map.viewWidth();
            int height = map.viewHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            int[] mapPadding = map.padding();
            double availableWidth = width - mapPadding[0] - mapPadding[2] - 2.0 * padding;
            double availableHeight = height - mapPadding[1] - mapPadding[3] - 2.0 * padding;

            double west = WebMercator.x(bounds.southwest.longitude);
            double spanX = WebMercator.x(bounds.northeast.longitude) - west;
            if (spanX < 0) spanX += 1.0; // the bounds cross the 180th meridian
            double north = WebMercator.y(bounds.northeast.latitude);
            double spanY = WebMercator.y(bounds.southwest.latitude) - north;

            float zoom;
            if (availableWidth <= 0 || availableHeight <= 0) {
                zoom = WebMercator.MIN_ZOOM;
            } else {
                double zoomZeroSize = WebMercator.worldSize(0f, map.density());
                double scale = Math.min(
                        spanX > 0 ? availableWidth / (spanX * zoomZeroSize) : Double.POSITIVE_INFINITY,
                        spanY > 0 ? availableHeight / (spanY * zoomZeroSize) : Double.POSITIVE_INFINITY);
                zoom = (float) (Math.log(scale) / Math.log(2.0));
            }
            LatLng center = new LatLng(
                    WebMercator.latitude(north + spanY / 2),
                    WebMercator.longitude(west + spanX / 2));
            return new CameraPosition(center, WebMercator.clampZoom(zoom));
        });
    }
}
