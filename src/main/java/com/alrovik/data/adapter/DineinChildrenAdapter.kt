/*
 * Shows sub-category chips and tracks the selected one by category id, not position; a tap
 * selects, redraws every chip and reports the child.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Children
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The dine-in menu's sub-category chips; the selected one (0 = none) is highlighted. */
class DineinChildrenAdapter(
    private val children: ArrayList<Children>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<DineinChildrenAdapter.Holder>() {

    /**
     * Holds a category id; 0 matches no chip unless a child has id 0.
     */
    private var selected = 0

    /**
     * Does not redraw; the caller must notify for the highlight to move.
     */
    fun setCategory(id: Int) {
        selected = id
    }

    fun selectedCategory(): Int = selected

    class Holder(val chip: TextView) : RecyclerView.ViewHolder(chip)

    /**
     * The chip layout's root must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dinein_child_category, parent, false) as TextView)

    override fun getItemCount(): Int = children.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val child = children[position]
        holder.chip.text = child.name
        holder.chip.setTextColor(ContextCompat.getColor(holder.chip.context,
            if (child.id == selected) R.color.restaurant_primary else R.color.dinein_table_taken))
        holder.chip.setOnClickListener {
            selected = child.id
            // The old chip's position is unknown, so every row is rebound to clear its highlight.
            notifyDataSetChanged()
            listener.onItemClick(holder.bindingAdapterPosition, child)
        }
    }
}
