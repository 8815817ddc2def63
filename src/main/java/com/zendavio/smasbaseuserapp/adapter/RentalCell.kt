/*
 * Renders one finished rental as a list row. onBindViewHolder reads the cell's FinishedRental and
 * passes it, together with the ViewHolder's pre-found text views, to small helpers. Each helper
 * fills one part of the row: start time, riding and parking durations, price, and the start and
 * end addresses. Helpers that can hide a view also set it visible in their other branch, because
 * holders are reused across rows and would otherwise keep a previous row's visibility.
 */
package com.zendavio.smasbaseuserapp.adapter

import android.content.Context
import android.graphics.Paint
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.extensions.formatDuration
import com.zendavio.smascorelib.entities.rental.BasicRental
import com.zendavio.smascorelib.entities.rental.FinishedRental
import com.zendavio.smascorelib.entities.vehicle.Position
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleViewHolder

class RentalCell(item: FinishedRental) : SimpleCell<FinishedRental, RentalCell.ViewHolder>(item) {

    override fun getLayoutRes() = R.layout.listitem_rental

    override fun onCreateViewHolder(parent: ViewGroup, cellView: View) = ViewHolder(cellView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int, context: Context, payload: Any?) {
        val rental = getItem()
        // Only the time of day of firstRidingAt is shown, in the user's 12- or 24-hour format.
        holder.time.text =  DateFormat.getTimeFormat(context).format(rental.firstRidingAt.toDate())
        holder.ridingTime.text = context.formatDuration(rental.previousTotalRidingDuration)

        showPrice(rental, holder)
        showParkingTime(rental, holder, context)
        showFinishedPosition(rental, holder, context)
        showFirstRidingPosition(rental, holder, context)
    }

    private fun showFirstRidingPosition(rental: BasicRental, holder: ViewHolder, context: Context) {
        fillPositionInTextView(rental.firstRidingPosition, holder.firstRidingPosition, context)
    }

    /**
     * A null position, or a position whose formattedAddress is null, falls back to the general
     * empty-position string.
     */
    private fun fillPositionInTextView(position: Position?, textView: TextView, context: Context) {
        val formattedAddress = position?.formattedAddress
                ?: context.getString(R.string.general_position_empty_value)
        textView.text = formattedAddress
    }

    private fun showFinishedPosition(rental: FinishedRental, holder: ViewHolder, context: Context) {
        fillPositionInTextView(rental.finishedSuccessfulPosition, holder.finishedPosition, context)
    }

    private fun showParkingTime(rental: FinishedRental, holder: ViewHolder, context: Context) {
        // A parking duration of zero or less hides the parking view entirely instead of showing a
        // zero duration.
        if (rental.previousTotalParkingDuration > 0) {
            holder.parkingTime.text = context.formatDuration(rental.previousTotalParkingDuration)
            holder.parkingTime.visibility = View.VISIBLE
        } else {
            holder.parkingTime.visibility = View.GONE
        }
    }

    private fun showPrice(rental: FinishedRental, holder: ViewHolder) {
        // When there is no price, both price views are hidden and no price text is set.
        if (!rental.hasPrice()) {
            // Price NULL
            holder.originalPrice.visibility = View.GONE
            holder.actualPrice.visibility = View.GONE
        } else {
            holder.originalPrice.visibility = View.VISIBLE
            holder.actualPrice.visibility = View.VISIBLE

            // The total price always goes into originalPrice first. The branch below decides
            // whether that view stays visible.
            holder.originalPrice.text = rental.price?.getFormattedTotalPrice()

            // If credits were used, the row shows the total struck through next to the actual
            // price. Otherwise only actualPrice is visible, and it holds the total.
            if (rental.customerUsedCredits()) {
                holder.originalPrice.visibility = View.VISIBLE
                holder.actualPrice.text = rental.price?.getFormattedActualPrice()
                // Price has been reduced.
                holder.originalPrice.paintFlags = holder.originalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                holder.actualPrice.text = rental.price?.getFormattedTotalPrice()
                holder.originalPrice.visibility = View.GONE
            }
        }
    }

    override fun onUnbindViewHolder(holder: ViewHolder) { }

    /**
     * Each view is looked up once per holder, so every bind only sets text and visibility.
     */
    class ViewHolder(itemView: View) : SimpleViewHolder(itemView) {

        var time: TextView = itemView.findViewById(R.id.listitem_rental_time)
        var finishedPosition: TextView = itemView.findViewById(R.id.listitem_rental_finished_position)
        var firstRidingPosition: TextView = itemView.findViewById(R.id.listitem_rental_first_riding_position)
        var originalPrice: TextView = itemView.findViewById(R.id.listitem_rental_original_price)
        var ridingTime: TextView = itemView.findViewById(R.id.listitem_rental_riding_time)
        var parkingTime: TextView = itemView.findViewById(R.id.listitem_rental_parking_time)
        var actualPrice: TextView = itemView.findViewById(R.id.listitem_rental_actual_price)
    }
}
