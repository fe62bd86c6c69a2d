/*
 * Binds each HistoryCart line of a past order into a row. The same layout serves the tracking
 * screen, where the flag fixed at construction drops the add-on line.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.HistoryCart
import com.alrovik.ui.base.Application

/** The lines of an ordered cart: quantity, name, add-ons and line total. [isTracking]: shown on the tracking screen. */
class OrderHistoryCartAdapter(
    private val carts: ArrayList<HistoryCart>,
    private val isTracking: Boolean = false
) : RecyclerView.Adapter<OrderHistoryCartAdapter.CartViewHolder>() {

    class CartViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuantity: TextView = view.findViewById(R.id.tvQuantity)
        val tvMenuName: TextView = view.findViewById(R.id.tvMenuName)
        val tvAddons: TextView = view.findViewById(R.id.tvAddons)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_cart, parent, false))

    override fun getItemCount() = carts.size

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        val line = carts[position]
        // A quantity of 2 shows as "2 x", with the name in its own view.
        holder.tvQuantity.text = "${line.quantity} x"
        holder.tvMenuName.text = line.menu_name
        // The text is set even when the line is hidden below, so the view never shows a previous
        // row's add-ons.
        holder.tvAddons.text = line.subaddons_name
        // the tracking screen keeps its rows short: no add-on line
        holder.tvAddons.visibility = if (isTracking || line.subaddons_name.isNullOrBlank()) View.GONE else View.VISIBLE
        // total_price is converted to Double and prefixed with the currency symbol, giving the
        // symbol followed by whatever Application.format returns.
        holder.tvPrice.text = String.format("%s%s", Application.currencySymbol, Application.format(line.total_price.toDouble()))
    }
}
