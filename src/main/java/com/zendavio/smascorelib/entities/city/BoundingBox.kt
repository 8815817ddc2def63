/*
 * Holds a rectangular area as its south-west and north-east corner positions.
 */
package com.zendavio.smascorelib.entities.city

import com.zendavio.smascorelib.entities.general.BasicPosition

data class BoundingBox (
    val southWest: BasicPosition,
    val northEast: BasicPosition
)
