/*
 * Renders a mixed list of FAQCategory and Header entries in one row layout, with a count badge
 * shown only for headers whose count is positive. A shared flag in the companion decides whether
 * rows take taps; it is read when a row is bound, so a change reaches rows already on screen only
 * after they rebind.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.FAQCategory
import com.alrovik.data.model.Header
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** Help's rows: FAQ categories, then chat rows ([Header]) with their unread counts. */
class FaqAdapter(
    private val activity: Activity,
    private val items: ArrayList<Any>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

    companion object {
        /** Rows take taps only while this is true (a tap turns it off until the screen re-enables it). */
        @JvmStatic
        var enable = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FaqViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_faq, parent, false))

    override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
        val item = items[position]
        // Stays 0 for categories and any other item, which hides the badge; only the Header branch
        // sets it, through also, while still returning the title.
        var count = 0
        holder.tvTitle.text = when (item) {
            is FAQCategory -> item.title
            is Header -> item.title.also { count = item.count }
            else -> item.toString()
        }
        holder.tvCount.text = count.toString()
        holder.tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
        // A disabled row ignores touch clicks, so the listener below fires only if enable was true
        // when this row was last bound.
        holder.itemView.isEnabled = enable
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size

    class FaqViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvCount: TextView = itemView.findViewById(R.id.tvCount)
    }
}
