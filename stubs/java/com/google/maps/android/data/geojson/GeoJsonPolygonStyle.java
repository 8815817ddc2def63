// Stand-in for android-maps-utils GeoJsonPolygonStyle: the served library is built on Google Maps
// classes, which are stand-ins here (Robolectric lacks Google Play services); written from this
// app's callers.
package com.google.maps.android.data.geojson;

/**
 * How a feature's polygons are drawn. Defaults: no fill, black stroke 10 px wide.
 */
public class GeoJsonPolygonStyle {

    /**
     * Holds only these three settings; the library's style also has geodesic, visibility and
     * z-index.
     */
    private int fillColor = 0x00000000;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10f;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
