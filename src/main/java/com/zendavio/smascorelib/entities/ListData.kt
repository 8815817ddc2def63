package com.zendavio.smascorelib.entities

/**
 * A page of a list endpoint: the items and the total count of the whole list.
 */
data class ListData<T>(val data: List<T>, val total: Int)
