/*
 * Builds and posts one ongoing notification describing the current rental, and cancels it again on
 * request. The title and text come from the rental's status. The status also chooses which setup
 * helper adds action buttons to the shared builder before it is posted. Each button reopens
 * MapActivity with its own action string. Showing and deleting share one fixed notification ID, so
 * each new call replaces the posted notification instead of stacking a second one.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.app.PendingIntent
import android.content.Intent
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.activities.AbstractSMASActivity
import com.zendavio.smasbaseuserapp.activities.MapActivity
import com.zendavio.smasbaseuserapp.application.CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID
import com.zendavio.smasbaseuserapp.application.CURRENT_RENTAL_NOTIFICATION_ID
import com.zendavio.smasbaseuserapp.fragments.AbstractSMASFragment
import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

/**
 * Creates the notification for the currently running rental. Use together with
 * [deleteCurrentRentalNotification()] to hide the notification.
 */
fun AbstractSMASFragment.showCurrentRentalNotification(rental: CurrentRental){
    // When smasActivity() returns null nothing is built or posted.
    smasActivity()?.let {
        val intent = Intent(it, MapActivity::class.java).apply {
            // These flags launch MapActivity in a fresh task, clearing any task it already had.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Every PendingIntent here uses request code 0 on MapActivity. They stay distinct because
        // Intent matching compares the action, so this plain content intent and each action intent
        // do not overwrite each other. FLAG_UPDATE_CURRENT refreshes an existing match.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(it, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val title = generateNotificationTitle(rental)
        val text = generateNotificationText(rental, it)
        val notificationBuilder = NotificationCompat.Builder(it, CURRENT_RENTAL_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_rental_status_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)

        // The statuses are exclusive, so at most one setup helper runs. Any other status gets the
        // title and text but no buttons.
        if(rental.status ==CurrentRentalStatus.RESERVED)
            setupNotificationForReservedRental(rental, intent, notificationBuilder, it)

        if(rental.status ==CurrentRentalStatus.RIDING)
            setupNotificationForRidingRental(rental, intent, notificationBuilder, it)

        if(rental.status ==CurrentRentalStatus.PARKING)
            setupNotificationForParking(rental, intent, notificationBuilder, it)

        // notify with the fixed ID replaces any earlier rental notification rather than adding
        // another.
        with(NotificationManagerCompat.from(it)) {
            notify(CURRENT_RENTAL_NOTIFICATION_ID, notificationBuilder.build())
        }
    }
}

/**
 * The buttons are added in this order: the shared end button first, then continue.
 */
private fun AbstractSMASFragment.setupNotificationForParking(
    rental: CurrentRental,
    intent: Intent,
    notificationBuilder: NotificationCompat.Builder,
    smasActivity: AbstractSMASActivity,
) {

    setupNotificationForRidingOrParking(rental, intent, notificationBuilder, smasActivity)

    val continueIntent = Intent(intent).apply { action = "continue" }
    val continuePendingIntent = PendingIntent.getActivity(smasActivity, 0, continueIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    // addAction returns the same builder, so this assignment sets the notification's accent color.
    notificationBuilder.addAction(R.drawable.map_vehicle_charge_icon, getString(R.string.in_rental_continue_action), continuePendingIntent)
        .color = smasActivity.getCol(R.color.highlight_button_back)
}

private fun AbstractSMASFragment.setupNotificationForRidingOrParking(
    rental: CurrentRental,
    intent: Intent,
    notificationBuilder: NotificationCompat.Builder,
    smasActivity: AbstractSMASActivity,
) {

    // Both the riding and parking helpers call this one to add the end button. Each copies the
    // base intent so the content intent keeps no action.
    val endIntent = Intent(intent).apply { action = "end" }
    val pendingIntent = PendingIntent.getActivity(smasActivity, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    notificationBuilder.addAction(R.drawable.map_vehicle_charge_icon, getString(R.string.in_rental_end_action), pendingIntent).apply {
        // The color is set here only for riding. The parking helper sets it itself after adding
        // continue.
        if (rental.status == CurrentRentalStatus.RIDING)
            color = smasActivity.getCol(R.color.highlight_button_back)
    }
}

private fun AbstractSMASFragment.setupNotificationForRidingRental(
    rental: CurrentRental,
    intent: Intent,
    notificationBuilder: NotificationCompat.Builder,
    smasActivity: AbstractSMASActivity,
) {
    // The pause button appears only when the rental allows parking. It is placed before end.
    if(rental.possibleActions.park) {
        val pauseIntent = Intent(intent).apply { action = "pause" }
        val pendingIntent = PendingIntent.getActivity(smasActivity, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.addAction(R.drawable.map_vehicle_charge_icon, getString(R.string.in_rental_parking_action), pendingIntent)
    }

    setupNotificationForRidingOrParking(rental, intent, notificationBuilder, smasActivity)
}

private fun AbstractSMASFragment.setupNotificationForReservedRental(
    rental: CurrentRental,
    intent: Intent,
    notificationBuilder: NotificationCompat.Builder,
    smasActivity: AbstractSMASActivity,
) {
    val cancelIntent = Intent(intent).apply { action = "cancel" }
    val pendingIntent = PendingIntent.getActivity(smasActivity, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    notificationBuilder.addAction(R.drawable.map_vehicle_charge_icon, getString(R.string.map_cancel_action), pendingIntent)

    // The timeout is the milliseconds from now until reservedUntil, so the notification disappears
    // when the reservation runs out. For example, a reservation ending 10 minutes ahead gives
    // 600000 ms.
    notificationBuilder.setTimeoutAfter(Period(DateTime.now(), rental.reservedUntil, PeriodType.millis()).millis.toLong())

    val startIntent = Intent(intent).apply { action = "start" }
    val startPendingIntent = PendingIntent.getActivity(smasActivity, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    notificationBuilder.addAction(R.drawable.map_vehicle_charge_icon, getString(R.string.map_start_action), startPendingIntent)
        .color = smasActivity.getCol(R.color.highlight_button_back)
}

/**
 * Each known status fills its string resource with a time of day formatted by DateUtils.
 */
private fun AbstractSMASFragment.generateNotificationText(rental: CurrentRental, smasActivity: AbstractSMASActivity): String{
    when(rental.status){
        CurrentRentalStatus.RESERVED -> {
            return getString(R.string.notification_reserved_message, DateUtils.formatDateTime(smasActivity,
                rental.reservedUntil.toLocalDateTime().toDate().time, DateUtils.FORMAT_SHOW_TIME));
        }
        CurrentRentalStatus.RIDING -> {
            return getString(R.string.notification_riding_message, DateUtils.formatDateTime(smasActivity,
                rental.firstRidingAt?.toLocalDateTime()?.toDate()?.time ?: 0L, DateUtils.FORMAT_SHOW_TIME));
        }
        CurrentRentalStatus.PARKING -> {
            return getString(R.string.notification_parking_message, DateUtils.formatDateTime(smasActivity,
                rental.firstRidingAt?.toLocalDateTime()?.toDate()?.time ?: 0L, DateUtils.FORMAT_SHOW_TIME));
        }
        else -> {
            // Unrecognised statuses show the raw status string as the text.
            return rental.statusRaw
        }
    }
}

/**
 * Each known status puts the vehicle's license plate into its title resource. Other statuses use
 * the raw status string.
 */
private fun AbstractSMASFragment.generateNotificationTitle(rental: CurrentRental): String{
    when(rental.status){
        CurrentRentalStatus.RESERVED -> {
            return getString(R.string.notification_reserved_title, rental.vehicle.licensePlate);
        }
        CurrentRentalStatus.RIDING -> {
            return getString(R.string.notification_riding_title, rental.vehicle.licensePlate);
        }
        CurrentRentalStatus.PARKING -> {
            return getString(R.string.notification_parking_title, rental.vehicle.licensePlate);
        }
        else -> {
            return rental.statusRaw;
        }
    }
}

/**
 * Removes a previously with [showCurrentRentalNotification(CurrentRental)] created notification.
 */
fun AbstractSMASFragment.deleteCurrentRentalNotification(){
    // Without an activity there is no manager, and the cancel is skipped.
    val notificationManager = smasActivity()?.let {
        NotificationManagerCompat.from(it)
    }

    notificationManager?.cancel(CURRENT_RENTAL_NOTIFICATION_ID);
}
