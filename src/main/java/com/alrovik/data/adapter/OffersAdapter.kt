/*
 * Binds each OfferSimplify's title and description into a card and forwards taps to the listener.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.OfferSimplify
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The offers slider's cards; a tap hands over the offer. */
class OffersAdapter(
    private val activity: Activity,
    private val offers: ArrayList<OfferSimplify>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<OffersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_offer, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = offers[position].title
        holder.tvDescription.text = offers[position].description
        // The offer is fetched again by the holder's position at tap time rather than captured at
        // bind, so it follows the row if the list shifts without a rebind.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, offers[holder.bindingAdapterPosition]) }
    }

    override fun getItemCount(): Int = offers.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDescription: TextView = view.findViewById(R.id.tvDescription)
    }
}
