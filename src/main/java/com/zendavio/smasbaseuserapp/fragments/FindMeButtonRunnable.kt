/*
 * FindMeButtonUpdater posts this with a delay, and it switches to the UI thread before the
 * fragment re-evaluates the find me button.
 */
package com.zendavio.smasbaseuserapp.fragments

internal class FindMeButtonRunnable(val updater: FindMeButtonUpdater) : Runnable {
  override fun run() {
    updater.fragment.requireActivity().runOnUiThread {
      updater.fragment.enableFindMeButtonBasedOnTiming()
    }
  }
}
