/*
 * Binds Surcharges into rows whose shape depends on the mode passed at construction. Mode 2 folds
 * name and amount into the name view and hides the amount view; every other value, 0 and 1
 * included, shows them in separate views.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Surcharges
import com.alrovik.ui.base.Application

/**
 * Surcharge rows. [mode]: 0 cart, 1 tracking (name and amount in two columns), 2 receipt (one
 * line, "name: amount", as the receipt writes its other charges).
 */
class SurchargesAdapter(
    private val activity: Activity,
    private val mode: Int,
    private val items: ArrayList<Surcharges>
) : RecyclerView.Adapter<SurchargesAdapter.SurchargeViewHolder>() {

    class SurchargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSurchargeName: TextView = view.findViewById(R.id.tvSurchargeName)
        val tvSurchargeAmount: TextView = view.findViewById(R.id.tvSurchargeAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SurchargeViewHolder(activity.layoutInflater.inflate(R.layout.item_surcharge, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SurchargeViewHolder, position: Int) {
        val surcharge = items[position]
        // The amount string is built once and used by both layouts: surcharge_amount as a Double,
        // prefixed with the currency symbol.
        val amount = String.format("%s%s", Application.currencySymbol, Application.format(surcharge.surcharge_amount.toDouble()))
        if (mode == 2) {
            // A surcharge named "Service" reads "Service: " followed by the formatted amount.
            holder.tvSurchargeName.text = String.format("%s: %s", surcharge.surcharge_name, amount)
            holder.tvSurchargeAmount.visibility = View.GONE
        } else {
            holder.tvSurchargeName.text = surcharge.surcharge_name
            holder.tvSurchargeAmount.text = amount
            holder.tvSurchargeAmount.visibility = View.VISIBLE
        }
    }
}
