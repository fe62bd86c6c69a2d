/*
 * Binds WalletHistory entries into rows whose sign and colour come from the entry's type field.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.WalletHistory
import com.alrovik.ui.base.Application

/** The wallet's transactions: description, date and the signed amount (credits green, debits red). */
class TransactionHistoryAdapter(
    private val activity: Activity,
    private val items: ArrayList<WalletHistory>
) : RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TransactionViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_transaction_history, parent, false))

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val item = items[position]
        // Anything other than "debited" (ignoring case), including unknown or missing types, is
        // shown as a credit.
        val credited = !item.type.equals("debited", ignoreCase = true)
        holder.tvDescription.text = item.description
        // created_at is shown as received, with no date formatting.
        holder.tvDate.text = item.created_at
        // A debit shows "-" then the currency symbol and the formatted amount; a credit shows "+"
        // in the same form.
        holder.tvAmount.text = (if (credited) "+" else "-") + Application.getCurrencySymbol() + Application.format(item.amount)
        holder.tvAmount.setTextColor(ContextCompat.getColor(activity, if (credited) R.color.amount_credited else R.color.amount_debited))
    }

    override fun getItemCount(): Int = items.size

    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    }
}
