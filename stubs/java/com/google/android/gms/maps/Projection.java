// Stand-in for Google Maps (play-services-maps) Projection: the served library needs Google Play
// services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels against coordinates for one camera position and view size. The camera target
 * sits in the centre of the view less the map padding.
 */
public final class Projection {

    private final int width;
    private final int height;
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        worldSize = WebMercator.worldSize(camera.zoom, density);
        targetX = WebMercator.x(camera.target.longitude);
        targetY = WebMercator.y(camera.target.latitude);
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** Uses the copy of the world nearest to the camera target. */
    public Point toScreenLocation(LatLng location) {
        double dx = WebMercator.x(location.longitude) - targetX;
        dx -= Math.floor(dx + 0.5);
        double dy = WebMercator.y(location.latitude) - targetY;
        return new Point((int) Math.round(centerX + dx * worldSize), (int) Math.round(centerY + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    /** The whole view; west may exceed east when the view spans the 180th meridian. */
    public VisibleRegion getVisibleRegion() {
        LatLng northWest = at(0, 0);
        LatLng southEast = at(width, height);
        double west = northWest.longitude;
        double east = southEast.longitude;
        if (width >= worldSize) {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southEast.latitude, west),
                new LatLng(northWest.latitude, east)));
    }

    private LatLng at(double screenX, double screenY) {
        double x = targetX + (screenX - centerX) / worldSize;
        double y = Math.max(0.0, Math.min(1.0, targetY + (screenY - centerY) / worldSize));
        return new LatLng(WebMercator.latitude(y), WebMercator.longitude(x));
    }
}
