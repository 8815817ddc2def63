@file:JvmName("RegisterStripeFragmentKt")

package com.zendavio.smasbaseuserapp.fragments.registration

/**
 * Exposed to Java callers as a static field of RegisterStripeFragmentKt.
 */
const val MY_SCAN_REQUEST_CODE = 345
