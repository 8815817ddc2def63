/*
 * The three gender values a customer's profile can hold.
 */
package com.zendavio.smascorelib.entities.customer

enum class Gender { MALE, FEMALE, NON_BINARY }
