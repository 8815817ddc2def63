/*
 * Shows a customer's remaining credit as one list row: the SimpleCell inflates listitem_credit,
 * creates a ViewHolder that looks up the two text views once, and then calls onBindViewHolder to
 * fill them from the cell's Credit item. The expiry line appears only when the credit has a next
 * expiry date.
 */
package com.zendavio.smasbaseuserapp.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smascorelib.entities.customer.Credit
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleViewHolder

class CreditCell(item: Credit) : SimpleCell<Credit, CreditCell.ViewHolder>(item) {

    override fun getLayoutRes() = R.layout.listitem_credit

    override fun onCreateViewHolder(parent: ViewGroup, cellView: View) = ViewHolder(cellView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int, context: Context, payload: Any?) {
        val credit = getItem()
        holder.creditFormattedTextView.text = credit.totalRemaining.formattedAmount
        val nextExpiryDate = credit.nextExpiryDate
        // With no expiry date the line is set to GONE, so it takes no space. Each branch sets
        // visibility explicitly because a recycled holder keeps the previous row's state.
        if (nextExpiryDate == null) {
            holder.nextExpiryInfoTextView.visibility = View.GONE
        } else {
            holder.nextExpiryInfoTextView.visibility = View.VISIBLE
            // The time of day is dropped, and the date is formatted in the user's locale date
            // style.
            val expiryDateString = DateFormat.getDateFormat(context).format(nextExpiryDate.toLocalDate().toDate())
            // When hasExactlyOneCredit() is true, the single-credit text gets only the date.
            // Otherwise the plural text also gets nextExpiryAmount's formatted amount, placed
            // before the date.
            holder.nextExpiryInfoTextView.text = if (credit.hasExactlyOneCredit()) context.getString(R.string.profile_single_credit_expires_info, expiryDateString)
            else context.getString(R.string.profile_more_than_one_credit_expires_info, credit.nextExpiryAmount.formattedAmount, expiryDateString)
        }
    }

    override fun onUnbindViewHolder(holder: ViewHolder) { }

    class ViewHolder(itemView: View): SimpleViewHolder(itemView) {
        var creditFormattedTextView: TextView = itemView.findViewById(R.id.listitem_credit_formatted)
        var nextExpiryInfoTextView: TextView = itemView.findViewById(R.id.listitem_credit_next_expiry_info)
    }
}
