// Stand-in for android-maps-utils GeoJsonLayer: the served library is built on Google Maps
// classes, which are stand-ins here (Robolectric lacks Google Play services); written from this
// app's callers.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A GeoJSON FeatureCollection or Feature for a GoogleMap. Polygon and MultiPolygon geometries
 * are drawn; other geometry types are skipped.
 */
public class GeoJsonLayer {

    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();
    private final GeoJsonPolygonStyle defaultPolygonStyle = new GeoJsonPolygonStyle();
    private LatLngBounds boundingBox;

    /** Throws IllegalArgumentException when the GeoJSON is malformed. */
    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        this.map = map;
        try {
            String type = geoJson.optString("type");
            if ("FeatureCollection".equals(type)) {
                JSONArray bbox = geoJson.optJSONArray("bbox");
                if (bbox != null) {
                    // [west, south, east, north]
                    boundingBox = new LatLngBounds(
                            new LatLng(bbox.getDouble(1), bbox.getDouble(0)),
                            new LatLng(bbox.getDouble(3), bbox.getDouble(2)));
                }
                JSONArray array = geoJson.getJSONArray("features");
                for (int i = 0; i < array.length(); i++) {
                    features.add(parseFeature(array.getJSONObject(i)));
                }
            } else if ("Feature".equals(type)) {
                // A bare geometry at the top level gives no feature here; the library wraps it in
                // a feature of its own.
                features.add(parseFeature(geoJson));
            }
        } catch (JSONException e) {
            // The stub rejects the whole document, while the library's parser logs a feature it
            // can't parse, skips it and keeps the rest.
            throw new IllegalArgumentException("malformed GeoJSON", e);
        }
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return Collections.unmodifiableList(features);
    }

    public GeoJsonPolygonStyle getDefaultPolygonStyle() {
        return defaultPolygonStyle;
    }

    /** The FeatureCollection's "bbox"; null when it has none or the GeoJSON is a single Feature. */
    public LatLngBounds getBoundingBox() {
        return boundingBox;
    }

    /** Adds one polygon per Polygon (and per part of a MultiPolygon) in the feature's style. */
    public void addLayerToMap() {
        // Each call draws every polygon again; the library's layer adds its features only while it
        // is not already on the map.
        for (GeoJsonFeature feature : features) {
            GeoJsonPolygonStyle style = feature.getPolygonStyle() != null ? feature.getPolygonStyle() : defaultPolygonStyle;
            for (List<List<LatLng>> rings : feature.polygons) {
                PolygonOptions options = new PolygonOptions()
                        .addAll(rings.get(0))
                        .fillColor(style.getFillColor())
                        .strokeColor(style.getStrokeColor())
                        .strokeWidth(style.getStrokeWidth());
                for (List<LatLng> hole : rings.subList(1, rings.size())) {
                    options.addHole(hole);
                }
                map.addPolygon(options);
            }
        }
    }

    private static GeoJsonFeature parseFeature(JSONObject feature) throws JSONException {
        Map<String, String> properties = new HashMap<>();
        JSONObject json = feature.optJSONObject("properties");
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    properties.put(key, json.get(key).toString());
                }
            }
        }
        List<List<List<LatLng>>> polygons = new ArrayList<>();
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry != null) {
            String type = geometry.optString("type");
            if ("Polygon".equals(type)) {
                polygons.add(parseRings(geometry.getJSONArray("coordinates")));
            } else if ("MultiPolygon".equals(type)) {
                JSONArray parts = geometry.getJSONArray("coordinates");
                for (int i = 0; i < parts.length(); i++) {
                    polygons.add(parseRings(parts.getJSONArray(i)));
                }
            }
        }
        return new GeoJsonFeature(properties, polygons);
    }

    /** Positions are [longitude, latitude]. */
    private static List<List<LatLng>> parseRings(JSONArray rings) throws JSONException {
        List<List<LatLng>> result = new ArrayList<>();
        for (int i = 0; i < rings.length(); i++) {
            JSONArray positions = rings.getJSONArray(i);
            List<LatLng> ring = new ArrayList<>();
            for (int j = 0; j < positions.length(); j++) {
                JSONArray position = positions.getJSONArray(j);
                ring.add(new LatLng(position.getDouble(1), position.getDouble(0)));
            }
            result.add(ring);
        }
        if (result.isEmpty()) {
            throw new JSONException("polygon without rings");
        }
        return result;
    }
}
