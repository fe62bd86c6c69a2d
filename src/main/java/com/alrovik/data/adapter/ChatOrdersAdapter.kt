/*
 * Lists orders by number and restaurant name, and passes the tapped order, with its position at
 * tap time, to the listener.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.ChatOrder
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The user's recent orders in the support chat; a tap hands the order to the listener. */
class ChatOrdersAdapter(
    private val orders: ArrayList<ChatOrder>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<ChatOrdersAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderNumber: TextView = itemView.findViewById(R.id.tvOrderNumber)
        val tvRestaurantName: TextView = itemView.findViewById(R.id.tvRestaurantName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_order, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[position]
        // An order_number of 1234 reads "Order #1234".
        holder.tvOrderNumber.text = "Order #${order.order_number}"
        // A missing restaurant leaves the name blank, as TextView shows null as empty.
        holder.tvRestaurantName.text = order.restaurant?.restaurant_name
        // Reads bindingAdapterPosition at tap time; it is NO_POSITION after removal.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, order) }
    }

    override fun getItemCount() = orders.size
}
