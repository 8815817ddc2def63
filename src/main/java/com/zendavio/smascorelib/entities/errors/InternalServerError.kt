/*
 * Wraps an integer code in an Error subclass so it can be thrown.
 */
package com.zendavio.smascorelib.entities.errors

/**
 * Equality and hashing use only code, as the sole constructor property.
 */
data class InternalServerError(val code: Int) : Error()
