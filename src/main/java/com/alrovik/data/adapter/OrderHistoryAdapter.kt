/*
 * Binds OrderHistory entries from a feed typed as Any into order cards and picks which of four
 * buttons show from the adapter's type string and the order's state. Only the exact string
 * "previous" selects the past-order buttons; any other value, including different casing, shows
 * only the track button. Each button forwards the tap-time position and the bound order to its own
 * listener.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.OrderHistory
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/**
 * The user's orders: "previous" rows offer the receipt, a reorder and, for a delivered order not
 * yet reviewed, a rating; "upcoming" rows offer tracking. Each button reports (position, order).
 */
class OrderHistoryAdapter(
    private val type: String,
    private val feed: ArrayList<Any>,
    private val receiptListener: RecyclerViewItemClickListener,
    private val reorderListener: RecyclerViewItemClickListener,
    private val rateListener: RecyclerViewItemClickListener,
    private val trackListener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<OrderHistoryAdapter.OrderViewHolder>() {

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderNumber: TextView = view.findViewById(R.id.tvOrderNumber)
        val tvRestaurant: TextView = view.findViewById(R.id.tvRestaurant)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvItems: TextView = view.findViewById(R.id.tvItems)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val btnReceipt: Button = view.findViewById(R.id.btnReceipt)
        val btnReorder: Button = view.findViewById(R.id.btnReorder)
        val btnRate: Button = view.findViewById(R.id.btnRate)
        val btnTrack: Button = view.findViewById(R.id.btnTrack)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OrderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_history, parent, false))

    override fun getItemCount() = feed.size

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        // Every feed entry must be an OrderHistory, or this cast throws.
        val order = feed[position] as OrderHistory
        holder.tvOrderNumber.text = "Order #${order.order_number}"
        holder.tvRestaurant.text = order.restaurant?.restaurant_name
        holder.tvDate.text = CommonFunctions.formatTimestampZulu(order.created, "dd MMM yyyy, HH:mm")
        // orEmpty turns a null cart_view into empty text; otherwise lines join with ", ", for
        // example "2 x Burger, 1 x Fries".
        holder.tvItems.text = order.cart_view.orEmpty().joinToString { "${it.quantity} x ${it.menu_name}" }
        // "delivered" shows as "Delivered"; a null status leaves the text empty.
        holder.tvStatus.text = order.status?.replaceFirstChar { it.uppercase() }
        holder.tvTotal.text = String.format("%s%s", Application.currencySymbol, Application.format(order.order_grand_total))

        val previous = type == "previous"
        // True only when the status equals "delivered" ignoring case and no review is attached; a
        // null status gives false.
        val rateable = order.status.equals("delivered", true) && order.reviews == null
        // Every button's visibility is set on each bind because recycled holders keep the previous
        // order's state. For example, a delivered, unreviewed order in "previous" shows receipt,
        // reorder and rate; any order in another list type shows only track.
        holder.btnReceipt.visibility = if (previous) View.VISIBLE else View.GONE
        holder.btnReorder.visibility = if (previous) View.VISIBLE else View.GONE
        holder.btnRate.visibility = if (previous && rateable) View.VISIBLE else View.GONE
        holder.btnTrack.visibility = if (previous) View.GONE else View.VISIBLE
        holder.btnReceipt.setOnClickListener { receiptListener.onItemClick(holder.bindingAdapterPosition, order) }
        holder.btnReorder.setOnClickListener { reorderListener.onItemClick(holder.bindingAdapterPosition, order) }
        holder.btnRate.setOnClickListener { rateListener.onItemClick(holder.bindingAdapterPosition, order) }
        holder.btnTrack.setOnClickListener { trackListener.onItemClick(holder.bindingAdapterPosition, order) }
    }
}
