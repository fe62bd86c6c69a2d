/*
 * Shows a mixed feed of headings, add-on groups and choices, picking the row layout from each
 * item's class. Selection lives on the items themselves, so the listener sees the toggled state
 * and can rebuild or notify as it likes.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Header
import com.alrovik.data.model.MainAddOn
import com.alrovik.data.model.SubAddOn
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/**
 * The item sheet's add-ons: groups (MainAddOn), their headings (Header) and choices (SubAddOn).
 * A tap on a group or a choice flips its `selected` first, then calls the listener.
 */
class AddonsAdapter(private val feed: ArrayList<Any?>, private val listener: RecyclerViewItemClickListener) :
    RecyclerView.Adapter<AddonsAdapter.ViewHolder>() {

    /**
     * The view type is the layout id itself, so onCreateViewHolder inflates it directly; anything
     * that is not a Header or a SubAddOn gets the group layout.
     */
    override fun getItemViewType(position: Int): Int = when (feed[position]) {
        is Header -> R.layout.item_addon_header
        is SubAddOn -> R.layout.item_addon_sub
        else -> R.layout.item_addon_main
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = feed[position]) {
            is Header -> holder.tvName.text = item.title
            is MainAddOn -> {
                holder.tvName.text = item.mainaddons_name
                // cbAddon and tvPrice are nullable because one holder class serves all three
                // layouts; these branches assume the group and choice layouts have them.
                holder.cbAddon!!.isChecked = item.selected
                holder.itemView.setOnClickListener {
                    item.selected = !item.selected
                    // bindingAdapterPosition is read at tap time, so it reflects moves since the
                    // bind.
                    listener.onItemClick(holder.bindingAdapterPosition, item)
                }
            }
            is SubAddOn -> {
                // selectedForView is resynced from selected on every bind, so a recycled row never
                // shows a stale view flag.
                item.selectedForView = item.selected
                holder.tvName.text = item.subaddons_name
                holder.cbAddon!!.isChecked = item.selected
                holder.tvPrice!!.text = "+" + Application.currencySymbol + Application.format(item.subaddons_price)
                holder.itemView.setOnClickListener {
                    item.selected = !item.selected
                    item.selectedForView = item.selected
                    listener.onItemClick(holder.bindingAdapterPosition, item)
                }
            }
        }
    }

    override fun getItemCount(): Int = feed.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val cbAddon: CheckBox? = view.findViewById(R.id.cbAddon)
        val tvPrice: TextView? = view.findViewById(R.id.tvPrice)
    }
}
