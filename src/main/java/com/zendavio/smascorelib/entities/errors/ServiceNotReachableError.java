/*
 * Marker Error subclass with no fields, signalling the service was unreachable.
 */
package com.zendavio.smascorelib.entities.errors;

public class ServiceNotReachableError extends Error {
}
