/*
 * Lists a product's variants as radio rows with prices and checks the one whose id equals a
 * selection held in the companion object, so the choice is shared by every instance and outlives
 * any one adapter. A row tap stores that variant's id, rebinds all rows so only it stays checked,
 * then reports the variant.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Variant
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/** The item sheet's sizes; the chosen one is kept by id (shared, see [setSelectedVariant]). */
class MenuVariantAdapter(private val variants: ArrayList<Variant>, private val listener: RecyclerViewItemClickListener) :
    RecyclerView.Adapter<MenuVariantAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_variant, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val variant = variants[position]
        holder.rbVariant.text = variant.sub_name
        // Each row compares itself to the shared id, so at most the rows carrying that id are
        // checked; with the initial -1 none are unless a variant's id is -1.
        holder.rbVariant.isChecked = variant.id == selectedVariant
        holder.tvPrice.text = Application.currencySymbol + Application.format(variant.orginal_price)
        holder.itemView.setOnClickListener {
            setSelectedVariant(variant.id)
            // A full refresh is needed because the previously checked row may be anywhere in the
            // list and must be unchecked.
            notifyDataSetChanged()
            listener.onItemClick(holder.bindingAdapterPosition, variant)
        }
    }

    override fun getItemCount(): Int = variants.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rbVariant: RadioButton = view.findViewById(R.id.rbVariant)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
    }

    companion object {
        /**
         * -1 means nothing chosen yet; setSelectedVariant changes it.
         */
        private var selectedVariant = -1

        @JvmStatic
        fun setSelectedVariant(id: Int) {
            selectedVariant = id
        }
    }
}
