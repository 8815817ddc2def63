/*
 * The constants are lowercase because BaseActivity sends name() unchanged in the route URL.
 */
package com.zendavio.androidtools.enums

/**
 * Travel mode of a route; the name is the maps URL's travelmode value.
 */
enum class DirectionsMode {
    walking
}
