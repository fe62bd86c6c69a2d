/*
 * Binds allergen names and icons; an item whose icon is -1 is a toggle, and its name decides which
 * listener is called.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.AllergyItem
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The allergen grid; the "More" and "Less" toggles (icon -1) call their listeners. */
class AllergiesAdapter(
    private val allergies: ArrayList<AllergyItem>?,
    private val moreListener: RecyclerViewItemClickListener,
    private val lessListener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<AllergiesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_allergy, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only reached when getItemCount is above 0, which needs a non-null list.
        val allergy = allergies!![position]
        holder.tvAllergy.text = allergy.name
        // -1 is a marker, not a drawable id, so the shared toggle drawable is used instead.
        if (allergy.icon == -1) {
            holder.ivAllergy.setImageResource(R.drawable.allergy_toggle)
            holder.itemView.setOnClickListener {
                // "More" in any case goes to moreListener; every other toggle name goes to
                // lessListener.
                if (allergy.name.equals("More", ignoreCase = true)) moreListener.onItemClick(position, allergy)
                else lessListener.onItemClick(position, allergy)
            }
        } else {
            holder.ivAllergy.setImageResource(allergy.icon)
            // Cleared because a recycled holder may still carry a toggle's listener.
            holder.itemView.setOnClickListener(null)
        }
    }

    /**
     * A null list shows nothing.
     */
    override fun getItemCount(): Int = allergies?.size ?: 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAllergy: ImageView = view.findViewById(R.id.ivAllergy)
        val tvAllergy: TextView = view.findViewById(R.id.tvAllergy)
    }
}
