/*
 * Binds OrderHistory entries as compact rows with order number, formatted creation time and
 * capitalised status, using the same date pattern as the full order history.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.OrderHistory
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The user's recent orders; a tap reports (position, order). */
class RecentOrdersAdapter(
    private val orders: ArrayList<OrderHistory>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<RecentOrdersAdapter.RecentOrderViewHolder>() {

    class RecentOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderNumber: TextView = view.findViewById(R.id.tvOrderNumber)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecentOrderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recent_order, parent, false))

    override fun getItemCount() = orders.size

    override fun onBindViewHolder(holder: RecentOrderViewHolder, position: Int) {
        val order = orders[position]
        holder.tvOrderNumber.text = "Order #${order.order_number}"
        holder.tvDate.text = CommonFunctions.formatTimestampZulu(order.created, "dd MMM yyyy, HH:mm")
        // "pending" shows as "Pending"; a null status leaves the text empty.
        holder.tvStatus.text = order.status?.replaceFirstChar { it.uppercase() }
        // The position comes from the holder when tapped, and the order is the one captured at
        // bind.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, order) }
    }
}
