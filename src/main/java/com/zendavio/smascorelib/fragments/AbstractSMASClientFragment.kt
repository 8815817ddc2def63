/*
 * Gives fragments typed access to their host activity.
 */
package com.zendavio.smascorelib.fragments

import androidx.fragment.app.Fragment
import com.zendavio.smascorelib.activities.AbstractSMASClientActivity

/**
 * Base of the app's fragments; the app's AbstractSMASFragment adds what it forwards to its activity.
 */
abstract class AbstractSMASClientFragment : Fragment() {

    /**
     * Throws when the fragment is detached or its host is a different activity type.
     */
    fun smasClientActivity(): AbstractSMASClientActivity = activity as AbstractSMASClientActivity
}
