/*
 * Binds offer products as check boxes and keeps a running count of taken products against a cap;
 * both numbers are public and set by the caller. The check listener writes the choice into the
 * OfferProduct itself (checked and quantity), so the model, not the view, carries the state across
 * recycling.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.OfferProduct
import com.alrovik.interfaces.RecyclerViewItemClickListener

/**
 * The free products of an offer, one check box each: checking one takes it once (quantity 1)
 * while fewer than [maxQty] are taken; [checkedQty] counts them; each change calls [listener].
 */
class MultipleProductOfferAdapter(private val items: ArrayList<OfferProduct>, private val listener: RecyclerViewItemClickListener) :
    RecyclerView.Adapter<MultipleProductOfferAdapter.Holder>() {

    /**
     * With the default 0 every attempt to check a box is undone at once, so the caller must set
     * this before rows are used.
     */
    var maxQty = 0
    var checkedQty = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cbProduct: CheckBox = view.findViewById(R.id.cbProduct)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_offer_product, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = items[position]
        // The old listener is removed first so restoring the checked state of a recycled row does
        // not run the counting code.
        holder.cbProduct.setOnCheckedChangeListener(null)
        holder.cbProduct.text = product.name
        holder.cbProduct.isChecked = product.quantity > 0
        holder.cbProduct.setOnCheckedChangeListener { box, isChecked ->
            if (isChecked && checkedQty >= maxQty) {
                box.isChecked = false
                return@setOnCheckedChangeListener
            }
            // Checking adds 1; unchecking subtracts the stored quantity, which this listener sets
            // to 1, so two taken and one unchecked leaves 1.
            checkedQty += if (isChecked) 1 else -product.quantity
            product.checked = isChecked
            product.quantity = if (isChecked) 1 else 0
            listener.onItemClick(holder.bindingAdapterPosition, product)
        }
    }
}
