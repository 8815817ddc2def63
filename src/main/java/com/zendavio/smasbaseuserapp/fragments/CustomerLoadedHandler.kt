package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.customer.Customer

/**
 * Wraps an invocation of the fragment's `onCustomerLoaded` method including the fragment on which
 * that method is to be called.
 */
internal class CustomerLoadedHandler(private val fragment: MapFragment, private val initial: Boolean) :
    (Customer) -> Unit {
  /**
   * The initial flag is fixed at construction and passed with every loaded customer.
   */
  override fun invoke(customer: Customer) {
    fragment.onCustomerLoaded(customer, initial)
  }
}
