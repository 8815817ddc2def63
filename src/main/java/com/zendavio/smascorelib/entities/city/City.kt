/*
 * Holds one city's data, with a map marker, a bounding box and a business-area update timestamp.
 */
package com.zendavio.smascorelib.entities.city

import com.zendavio.smascorelib.entities.customer.AmountWrapper
import com.zendavio.smascorelib.entities.general.BasicPosition
import org.joda.time.DateTime

/**
 * Only name, iconUrl, registrationFee and creditAmount may be null.
 */
data class City (
    val id: String,
    val name: String?,
    val iconUrl: String?,
    val registrationFee: AmountWrapper?,
    val creditAmount: AmountWrapper?,
    val markerPosition: BasicPosition,
    val boundingBox: BoundingBox,
    val businessAreaUpdatedAt: DateTime,
    val timeZone: String
)
