// Stand-in for Google Maps (play-services-maps) GoogleMap: the served library needs Google Play
// services, which Robolectric lacks (written from this app's callers).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map of one MapView: its markers, polygons and camera; nothing is drawn. Camera moves take
 * effect at once (animations jump to their end); the camera-idle listener hears of them on the
 * next turn of the main looper, once for moves made together. A tap on the view goes to the
 * topmost marker under it, else to the map-click listener.
 */
public final class GoogleMap {

    /** Taps within this square (dp), placed on the marker by its anchor, hit the marker. */
    private static final float MARKER_TOUCH_SIZE_DP = 48f;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), WebMercator.MIN_ZOOM);
    private boolean myLocationEnabled;
    private boolean idlePending;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set in MarkerOptions");
        }
        MarkerOptions state = new MarkerOptions()
                .position(options.getPosition())
                .title(options.getTitle())
                .icon(options.getIcon())
                .zIndex(options.getZIndex())
                .anchor(options.getAnchorU(), options.getAnchorV());
        Marker marker = new Marker(state, markers.keySet());
        markers.put(marker, state);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    /** Removes every marker and polygon. */
    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, viewWidth(), viewHeight(), padding.clone(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.resolver.resolve(this);
        cameraMoved(null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The duration is not waited for: the camera is at the end position on return. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cameraPosition = update.resolver.resolve(this);
        cameraMoved(callback);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, needs a location permission to switch on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Kept only: polygons made here are not clickable, so it is never called. */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    int[] padding() {
        return padding;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * A tap at view pixel (x, y). The marker with the highest z-index (the later one on a tie)
     * wins; the default reaction to an unconsumed marker click (centring, info window) is left
     * out, as the app's listener consumes every click.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float size = MARKER_TOUCH_SIZE_DP * density();
        Marker hit = null;
        float hitZIndex = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Marker, MarkerOptions> entry : new ArrayList<>(markers.entrySet())) {
            MarkerOptions marker = entry.getValue();
            Point point = projection.toScreenLocation(marker.getPosition());
            float left = point.x - marker.getAnchorU() * size;
            float top = point.y - marker.getAnchorV() * size;
            if (x >= left && x < left + size && y >= top && y < top + size && marker.getZIndex() >= hitZIndex) {
                hit = entry.getKey();
                hitZIndex = marker.getZIndex();
            }
        }
        if (hit != null) {
            if (onMarkerClickListener != null) {
                onMarkerClickListener.onMarkerClick(hit);
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private void cameraMoved(final CancelableCallback callback) {
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public interface OnMarkerClickListener {
        /** True consumes the click. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
