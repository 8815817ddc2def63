/*
 * Two flags stating whether the findMe and park actions are possible.
 */
package com.zendavio.smascorelib.entities.rental

data class PossibleActions(val findMe: Boolean, val park: Boolean)
