package com.zendavio.smascorelib.fragments

import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments; the app's AbstractSMASFragment adds what it forwards to its activity.
 */
abstract class AbstractSMASClientFragment : Fragment()
