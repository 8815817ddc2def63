/*
 * Pairs a business area and its city id with the time they were fetched.
 */
package com.zendavio.smasbaseuserapp.utils.entities

import org.joda.time.DateTime

data class BusinessAreaHolder(
        val fetchedAt: DateTime,
        val businessArea: String,
        val cityId: String)
