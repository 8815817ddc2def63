/*
 * Context helpers: a formatter that turns seconds into text with the app's duration format
 * strings, and a colour resource lookup.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zendavio.smasbaseuserapp.R

const val SECONDS_PER_MINUTE = 60
const val SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE

/**
 * 3720 s gives 1 hour and 2 minutes; 3600 s gives 1 hour and 0 minutes, because the floor of 1
 * minute applies only when there are no hours.
 */
fun Context.formatDuration(totalSeconds: Int): String {
    val format =
        this.getString(R.string.general_format_duration_minutes)
    // Uses integer division: 5400 s gives 1 hour and 30 minutes.
    val hours = totalSeconds / SECONDS_PER_HOUR
    // Without hours, minutes never drop below 1, so 30 s shows as 1 minute.
    val minutes =
        Math.max(totalSeconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE, if (hours > 0) 0 else 1)

    return when {
        hours > 0 -> String.format(
            this.getString(R.string.general_format_duration_hours_minutes),
            hours,
            minutes
        )
        else -> String.format(format, minutes)
    }

}

/**
 * ContextCompat picks the colour lookup that suits the device's API level.
 */
fun Context.getCol(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}
