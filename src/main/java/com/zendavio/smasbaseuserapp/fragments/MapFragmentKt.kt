@file:JvmName("MapFragmentKt")

package com.zendavio.smasbaseuserapp.fragments

const val MARKER_ANCHOR_X = 0.5f
/**
 * Bottom-centre anchor puts the tip of the pin on the position; city markers are centred instead.
 */
const val MARKER_ANCHOR_Y = 1f
const val CITY_MARKER_ANCHOR_X = 0.5f
const val CITY_MARKER_ANCHOR_Y = 0.5f

const val MAP_PADDING = 200
const val MAP_CITY_PADDING = 100
/**
 * 5 * 60 = 300 seconds.
 */
const val RESEND_CONFIRM_MAIL_INTERVAL_IN_SECONDS = 5 * 60 // 5 minutes
const val MAP_ZOOM_ANIMATION_DURATION_SHORT = 300 // 300ms
const val MAP_ZOOM_ANIMATION_DURATION = 500 // 500ms

const val REQUEST_CODE_LOCATION_SETTINGS = 3
const val REQUEST_CODE_SCAN_CODE = 4

/**
 * Map zoom levels, where higher values are closer.
 */
const val MAX_ZOOM_LEVEL = 16f
const val CITY_ZOOM_LEVEL = 9f

const val ACTION_START = "start"
const val ACTION_CONTINUE = "continue"
const val ACTION_PAUSE = "pause"
const val ACTION_END_RENTAL = "end"
const val ACTION_CANCEL = "cancel"

const val NORMAL_ELEVATION = 7f
const val TOP_ELEVATION = 20f
const val LOWER_ELEVATION = 6f
const val MY_LOCATION_BUTTON_BOTTOM_MARGIN = 16f
const val MY_LOCATION_BUTTON_BOTTOM_MARGIN_SCAN = 64f

/**
 * Milliseconds.
 */
const val FIND_ME_ENABLE_CHECK_INTERVAL = 1000L // 1000ms

const val MY_LOCATION_DELAY = 1000L

const val FIND_ME_ANIMATION_DURATION = 200L // 200ms

/**
 * Selected markers draw above normal ones because their z-index is higher.
 */
const val Z_INDEX_SELECTED = 2f
const val Z_INDEX_NORMAL = 1f

const val CUSTOM_CITY_MARKER_SIZE_IN_DP = 64.0f
const val BOTTOM_SHEET_ELEVATION = 7.0f

const val LAST_MAP_SW_KEY = "last_map_sw"
const val LAST_MAP_NE_KEY = "last_map_ne"
const val LAST_FIND_ME_EXECUTED_KEY = "last_find_me_executed"
/**
 * How long should the user be able to use find me? in seconds.
 */
const val FIND_ME_DISABLED_DURATION = 10


/**
 * Seconds; 120 is two minutes between retry payment sends.
 */
const val RESEND_RETRY_PAYMENT_INTERVAL_IN_SECONDS = 120
const val LAST_SENT_RETRY_PAYMENT_TIMESTAMP_KEY = "last_sent_retry_payment_timestamp"

const val LAST_SENT_CONFIRM_MAIL_TIMESTAMP_KEY = "last_sent_confirm_mail_timestamp"

/**
 * Ms time to sync data
 */
const val SYNC_DATA_INTERVAL: Long = 20000

/**
 * Businessarea cache time in hours
 */
const val BUSINESS_AREA_CACHE_TIME_IN_HOURS = 6
