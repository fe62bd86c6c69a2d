/*
 * Binds a snapshot of the cart feed, giving cart lines, a heading and suggestions their own
 * layouts. An observer refreshes the snapshot on whole-set changes and on removals. The plus and
 * minus listeners receive the item and its position at tap time.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Header
import com.alrovik.data.model.Menu
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/**
 * The cart's rows: cart lines (view type 0, with + and −; free "Offer" lines have neither), then a
 * header and the suggested menu items (tapping one calls [onPlus] with the Menu). The cart changes
 * [source] on worker threads, so the rows shown are a copy taken at each notify.
 */
class CartBasketItemsAdapter(
    private val source: ArrayList<Any>,
    private val onPlus: RecyclerViewItemClickListener,
    private val onMinus: RecyclerViewItemClickListener
) : RecyclerView.Adapter<CartBasketItemsAdapter.Holder>() {

    /**
     * Rows are read from this copy, never from source, so size and items stay consistent between
     * notifies.
     */
    private var feed = ArrayList<Any?>(source)

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only notifyDataSetChanged and range removals recopy; inserts or item changes alone
            // leave the old copy in place.
            override fun onChanged() { feed = ArrayList(source) }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        })
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvItemName: TextView? = view.findViewById(R.id.tvItemName)
        val tvItemPrice: TextView? = view.findViewById(R.id.tvItemPrice)
        val tvQuantity: TextView? = view.findViewById(R.id.tvQuantity)
        val ivPlus: View? = view.findViewById(R.id.ivPlus)
        val ivMinus: View? = view.findViewById(R.id.ivMinus)
    }

    override fun getItemCount() = feed.size

    /**
     * Types match the layouts chosen in onCreateViewHolder: 0 cart line, 1 heading, 2 suggestion.
     */
    override fun getItemViewType(position: Int) = when (feed[position]) {
        is CartItem -> 0
        is Header -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = when (viewType) {
            0 -> R.layout.item_cart_basket
            1 -> R.layout.item_cart_header
            else -> R.layout.item_cart_suggestion
        }
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    /**
     * Header rows bind nothing; only cart lines and Menu suggestions get data.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = feed[position]
        if (item is CartItem) {
            val free = item.addon_name.equals("offer", true)
            val size = if (item.menu_size.isNullOrEmpty()) "" else " (${item.menu_size})"
            // E.g. menu_name "Pizza", menu_size "Large" and addon_name "Offer" give "Pizza (Large)
            // - Free"; an empty size adds nothing.
            holder.tvItemName!!.text = item.menu_name + size + if (free) " - Free" else ""
            holder.tvItemPrice!!.text = Application.currencySymbol + Application.format(item.total)
            holder.tvQuantity!!.text = item.quantity.toString()
            // INVISIBLE, not GONE, so free lines keep the buttons' space and line up with the
            // others.
            holder.ivPlus!!.visibility = if (free) View.INVISIBLE else View.VISIBLE
            holder.ivMinus!!.visibility = if (free) View.INVISIBLE else View.VISIBLE
            holder.ivPlus.setOnClickListener { onPlus.onItemClick(holder.bindingAdapterPosition, item) }
            holder.ivMinus.setOnClickListener { onMinus.onItemClick(holder.bindingAdapterPosition, item) }
        } else if (item is Menu) {
            holder.tvItemName!!.text = item.menu_name
            // A suggestion shows its first variant's original price, or 0 when it has no variants.
            val price = item.variants?.firstOrNull()?.orginal_price ?: 0f
            holder.tvItemPrice!!.text = Application.currencySymbol + Application.format(price.toFloat())
            holder.ivPlus!!.setOnClickListener { onPlus.onItemClick(holder.bindingAdapterPosition, item) }
        }
    }
}
