package com.zendavio.smasbaseuserapp.fragments

import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope

/**
 * Adjusts the state of the end rental button when an end rental condition changes.
 * (Co-)routine wrapper for [MapFragment.enableEndRentalButtonIfChecksAreOk].
 */
internal suspend fun checkEndRentalConditions(fragment: MapFragment, scope: CoroutineScope,
                                             view: CompoundButton?, checked: Boolean)
{
  // The button state comes from the fragment's full check, not from the single changed view or
  // flag.
  fragment.enableEndRentalButtonIfChecksAreOk()
}
