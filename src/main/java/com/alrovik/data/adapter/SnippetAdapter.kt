/*
 * Shows a mixed list in which the view type is the layout resource id itself, so
 * onCreateViewHolder inflates viewType directly. OrderHistory entries use the order card; every
 * other item uses the cart card and is filled only if it is a RestaurantMiniSnippet. One holder
 * class serves both layouts, so each must contain tvTitle and tvDetail.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.RestaurantMiniSnippet
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/** Home's snippet carousel: the cart card and the last order's card; a tap hands over the item. */
class SnippetAdapter(private val items: ArrayList<Any>, private val listener: RecyclerViewItemClickListener) :
    RecyclerView.Adapter<SnippetAdapter.ViewHolder>() {

    override fun getItemViewType(position: Int): Int =
        if (items[position] is OrderHistory) R.layout.item_snippet_order else R.layout.item_snippet_cart

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        if (item is OrderHistory) {
            // Falls back to the numeric id when order_number is null.
            holder.tvTitle.text = "Order #" + (item.order_number ?: item.id.toString())
            holder.tvDetail.text = item.status
        } else if (item is RestaurantMiniSnippet) {
            // items is placed in the text as it stands, so a value of "3" reads "3 item(s) in your
            // basket".
            holder.tvTitle.text = item.items + " item(s) in your basket"
            holder.tvDetail.text = Application.currencySymbol + Application.format(item.total)
        }
        // The raw item is forwarded for both card types, so the listener must check which one it
        // got.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDetail: TextView = view.findViewById(R.id.tvDetail)
    }
}
