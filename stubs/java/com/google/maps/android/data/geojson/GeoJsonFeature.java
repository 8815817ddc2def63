// Stand-in for android-maps-utils GeoJsonFeature: the served library is built on Google Maps
// classes, which are stand-ins here (Robolectric lacks Google Play services); written from this
// app's callers.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Map;

/**
 * One GeoJSON feature: its properties as strings and its polygons (each a list of rings, the
 * first the outline and the rest holes).
 */
public class GeoJsonFeature {

    private final Map<String, String> properties;
    final List<List<List<LatLng>>> polygons;
    private GeoJsonPolygonStyle polygonStyle;

    GeoJsonFeature(Map<String, String> properties, List<List<List<LatLng>>> polygons) {
        this.properties = properties;
        this.polygons = polygons;
    }

    /** Null when the feature has no such property. */
    public String getProperty(String property) {
        return properties.get(property);
    }

    /** Null until set; the layer's default style is used then. */
    public GeoJsonPolygonStyle getPolygonStyle() {
        return polygonStyle;
    }

    /**
     * Accepts null and redraws nothing; the library's setter throws IllegalArgumentException on
     * null and redraws a feature already on the map.
     */
    public void setPolygonStyle(GeoJsonPolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
    }
}
