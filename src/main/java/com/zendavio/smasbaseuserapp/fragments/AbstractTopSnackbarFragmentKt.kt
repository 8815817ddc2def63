@file:JvmName("AbstractTopSnackbarFragmentKt")

package com.zendavio.smasbaseuserapp.fragments

/**
 * Slide in/out time in milliseconds.
 */
const val ANIMATION_DURATION = 300L

const val SNACKBAR_DURATION_SHORT = 5000
const val SNACKBAR_DURATION_LONG = 10000
/**
 * Sentinel: no auto-hide timer is started.
 */
const val SNACKBAR_DURATION_FIXED = -1
