/*
 * The states of a rental in progress: reserved, riding and parking.
 */
package com.zendavio.smascorelib.entities.rental

enum class CurrentRentalStatus { RESERVED, RIDING, PARKING }
