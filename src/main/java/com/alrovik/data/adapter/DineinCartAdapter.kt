/*
 * Shows each dine-in cart line read-only, with no click handling: quantity and name, optional
 * add-on text and the formatted line total.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.DineInCartItem
import com.alrovik.ui.base.Application

/** The dine-in cart's lines: quantity and name, add-ons/ingredients, line total. */
class DineinCartAdapter(private val items: ArrayList<DineInCartItem>) : RecyclerView.Adapter<DineinCartAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvAddons: TextView = view.findViewById(R.id.tvAddons)
        val tvLineTotal: TextView = view.findViewById(R.id.tvLineTotal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dinein_cart, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Quantity 2 and name "Burger" read "2 x Burger".
        holder.tvName.text = "${item.quantity} x ${item.menu_name}"
        holder.tvAddons.text = item.addon_name ?: ""
        // Hidden when there are no add-ons, so the row does not keep an empty line.
        holder.tvAddons.visibility = if (item.addon_name.isNullOrEmpty()) View.GONE else View.VISIBLE
        // total is converted to Double before formatting, prefixed with the currency symbol.
        holder.tvLineTotal.text = "${Application.currencySymbol}${Application.format(item.total.toDouble())}"
    }
}
