/*
 * Exception type whose only payload is the constructor's message string.
 */
package com.ixsafen.android.sdk.capture.errors

class IxsafenException(message: String) : Exception(message)
