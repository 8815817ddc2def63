package com.zendavio.smasbaseuserapp.fragments

/**
 * Forwards errors from fetching the current customer to the fragment's `onError` method.
 */
internal class FetchErrorHandler(private val fragment: MapFragment) : (Throwable) -> Unit {
  /**
   * Every error is forwarded as is, without filtering or retrying.
   */
  override fun invoke(error: Throwable) {
    fragment.onError(error)
  }
}
