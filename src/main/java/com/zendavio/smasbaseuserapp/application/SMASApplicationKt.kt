@file:JvmName("SMASApplicationKt")

package com.zendavio.smasbaseuserapp.application

/**
 * Unique ID for CURRENT RENTAL notification channel.
 */
const val CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID = "current_rental"

/**
 * Unique ID for CURRENT RENTAL notification.
 */
const val CURRENT_RENTAL_NOTIFICATION_ID = 4893
