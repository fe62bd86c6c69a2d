/*
 * Keeps two independent selections, one for the regular menu and one for dine-in, and the
 * constructor flag decides which one drives highlighting. The setters redraw only when the id
 * actually changes, and the dine-in setter redraws only in dine-in mode. A tap updates the current
 * mode's selection before calling the listener, so the listener can read the new id through the
 * getters.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Category
import com.alrovik.interfaces.RecyclerViewItemClickListener

/**
 * The menu's category chips; the selected one (by category id, separately for dine-in) is
 * highlighted. A tap selects the chip and hands its Category to the listener.
 */
class RestaurantMenuCategoryAdapter(
    private val isDineIn: Boolean,
    private val categories: ArrayList<Category>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<RestaurantMenuCategoryAdapter.ViewHolder>() {

    /**
     * -1 matches no chip unless a category's id is -1.
     */
    private var selectedCategory = -1
    /** 0 = none selected (the dine-in menu selects and loads its first category then). */
    private var selectedDineInCategory = 0

    fun setCategory(categoryId: Int) {
        if (selectedCategory != categoryId) {
            selectedCategory = categoryId
            notifyDataSetChanged()
        }
    }

    fun setDineInCategory(categoryId: Int) {
        if (selectedDineInCategory != categoryId) {
            selectedDineInCategory = categoryId
            // An adapter not in dine-in mode stores the value without redrawing, since its chips
            // never read it.
            if (isDineIn) notifyDataSetChanged()
        }
    }

    fun selectedCategory(): Int = selectedCategory

    fun selectedDineInCategory(): Int = selectedDineInCategory

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_category, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        // The if picks which selection to compare against; for example, outside dine-in with
        // selectedCategory 12, only the chip with id 12 gets white text and the selected
        // background.
        val selected = category.category_id == if (isDineIn) selectedDineInCategory else selectedCategory
        holder.tvCategory.text = category.category_name
        holder.tvCategory.isSelected = selected
        holder.tvCategory.setTextColor(ContextCompat.getColor(holder.itemView.context, if (selected) R.color.white else R.color.black))
        holder.tvCategory.setBackgroundResource(if (selected) R.drawable.chip_selected else R.drawable.chip_normal)
        holder.itemView.setOnClickListener {
            // Tapping the chip that is already selected skips the redraw in the setter but still
            // calls the listener.
            if (isDineIn) setDineInCategory(category.category_id) else setCategory(category.category_id)
            listener.onItemClick(holder.bindingAdapterPosition, category)
        }
    }

    override fun getItemCount(): Int = categories.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategory: TextView = view.findViewById(R.id.tvCategory)
    }
}
