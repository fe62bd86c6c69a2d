/*
 * Builds one dine-in history row per feed entry and routes the row's two text buttons to separate
 * listeners. The feed is typed as Any, so every entry must be a CreatedOrder or binding throws a
 * ClassCastException. Each listener receives the holder's adapter position at click time together
 * with the order captured at bind.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.CreatedOrder
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/**
 * The dine-in history rows (CreatedOrder): table, guests, items, total, the tab's status tag, and
 * two buttons: view the order, and continue it (active orders only). The third listener is kept
 * for the callers' signature; no row view uses it.
 */
class DineinOrderHistoryAdapter(
    private val feed: ArrayList<Any>,
    private val viewOrderListener: RecyclerViewItemClickListener,
    private val openOrderListener: RecyclerViewItemClickListener,
    private val otherListener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<DineinOrderHistoryAdapter.Holder>() {

    /**
     * Looks up the six text views once per inflated row, so rebinding a recycled row only sets
     * their contents.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderNumber: TextView = view.findViewById(R.id.tvOrderNumber)
        val tvOrderStatus: TextView = view.findViewById(R.id.tvOrderStatus)
        val tvOrderDetails: TextView = view.findViewById(R.id.tvOrderDetails)
        val tvOrderTotal: TextView = view.findViewById(R.id.tvOrderTotal)
        val tvViewOrder: TextView = view.findViewById(R.id.tvViewOrder)
        val tvOpenOrder: TextView = view.findViewById(R.id.tvOpenOrder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dinein_order_history, parent, false))

    override fun getItemCount(): Int = feed.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val order = feed[position] as CreatedOrder
        holder.tvOrderNumber.text = "Order #${order.id}"
        holder.tvOrderStatus.text = order.status ?: ""
        // The default joinToString separator is ", ", so a table 5 order for 3 guests with two
        // items reads "Table 5 · 3 guests · 2 x Soup, 1 x Tea"; a null table number leaves "Table
        // · ".
        holder.tvOrderDetails.text = "Table ${order.table_number ?: ""} · ${order.no_guest} guests · " +
            order.order_items.joinToString { "${it.quantity} x ${it.product_name}" }
        holder.tvOrderTotal.text = "${Application.currencySymbol}${Application.format(order.total.toDouble())}"
        // bindingAdapterPosition is read when the tap happens, not at bind, so it follows the row
        // if items move without a rebind.
        holder.tvViewOrder.setOnClickListener { viewOrderListener.onItemClick(holder.bindingAdapterPosition, order) }
        // The match ignores case, so "COMPLETED" also hides the continue button; a null status
        // keeps it visible. Visibility is set on every bind because recycled holders keep the last
        // row's state.
        holder.tvOpenOrder.visibility = if ("completed".equals(order.status, true)) View.GONE else View.VISIBLE
        holder.tvOpenOrder.setOnClickListener { openOrderListener.onItemClick(holder.bindingAdapterPosition, order) }
    }
}
