package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Surcharges
import com.alrovik.ui.base.Application

/** The restaurant's surcharges, one row each with its amount. */
class SurchargesAdapter(private val activity: Activity, private val type: Int, private val items: ArrayList<Surcharges>) :
    RecyclerView.Adapter<SurchargesAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSurchargeName: TextView = view.findViewById(R.id.tvSurchargeName)
        val tvSurchargeAmount: TextView = view.findViewById(R.id.tvSurchargeAmount)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_surcharge, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.tvSurchargeName.text = items[position].surcharge_name
        holder.tvSurchargeAmount.text = Application.currencySymbol + Application.format(items[position].surcharge_amount)
    }
}
