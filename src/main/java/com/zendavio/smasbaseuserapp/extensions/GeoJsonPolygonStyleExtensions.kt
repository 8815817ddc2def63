/*
 * Builds a new polygon style that carries over only the fill colour, stroke colour and stroke
 * width.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.maps.android.data.geojson.GeoJsonPolygonStyle

fun GeoJsonPolygonStyle.clone(): GeoJsonPolygonStyle {
    return GeoJsonPolygonStyle().also { style ->
        style.fillColor = fillColor
        style.strokeColor = strokeColor
        style.strokeWidth = strokeWidth
    }
}
