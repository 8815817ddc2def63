/*
 * Subclasses the stepper library's VerificationError; @JvmOverloads lets Java callers omit the
 * message, which then defaults to null.
 */
package com.zendavio.smasbaseuserapp.utils.entities

import com.stepstone.stepper.VerificationError

class SilentVerificationError @JvmOverloads constructor(errorMessage: String? = null) : VerificationError(errorMessage)
