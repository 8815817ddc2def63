/*
 * Marker Error subclass with no fields, signalling a missing internet connection.
 */
package com.zendavio.smascorelib.entities.errors;

public class NoInternetConnectionError extends Error {
}
