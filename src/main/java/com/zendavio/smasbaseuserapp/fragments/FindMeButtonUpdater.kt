package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R

/**
 * Disables the find me button unless it is loading and checks its state again after one second.
 */
internal class FindMeButtonUpdater(val fragment: MapFragment) : () -> Unit {
  override fun invoke() {
    // A loading button stays enabled; view!! throws if the fragment has no view.
    if (!fragment.view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).loading)
      fragment.view!!.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).isEnabled = false
    // Rechecks after 1000 ms whether or not the button was disabled.
    fragment.handler.postDelayed(FindMeButtonRunnable(this), FIND_ME_ENABLE_CHECK_INTERVAL)
  }

}
