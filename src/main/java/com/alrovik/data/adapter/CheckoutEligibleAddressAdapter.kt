/*
 * Binds a mixed feed of Address rows and Header rows through two view types. Address rows join
 * their non-blank parts into one line and mark the one matching currentAddress by id. Header rows
 * fill their root TextView with the title or a string resource.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Address
import com.alrovik.data.model.Header
import com.alrovik.interfaces.RecyclerViewItemClickListener

/**
 * The address dialog's list: addresses, and a [Header] row before those outside the delivery area
 * (a null title reads "Outside the delivery area"). With [showSelection] the current address is checked.
 * A tap on an address gives it to [listener].
 */
class CheckoutEligibleAddressAdapter(
    private val feed: ArrayList<Any>,
    private val currentAddress: Address?,
    private val showSelection: Boolean,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int) = if (feed[position] is Header) HEADER else ADDRESS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Headers need no view lookups, so a bare anonymous holder is enough.
        return if (viewType == HEADER) object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_address_header, parent, false)) {}
        else AddressViewHolder(inflater.inflate(R.layout.dialog_addressbook_items, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = feed[position]
        // The header layout's root must be a TextView, or this cast throws.
        if (item is Header) {
            (holder.itemView as TextView).text = item.title ?: holder.itemView.context.getString(R.string.address_outside_delivery_area)
            return
        }
        // Any non-Header item is taken to be an Address; anything else fails the cast.
        val address = item as Address
        holder as AddressViewHolder
        holder.tvTitle.text = address.title
        // flat_no "2B", address "High St" and a blank zipcode give "2B, High St".
        holder.tvSubtitle.text = listOf(address.flat_no, address.address, address.zipcode).filter { !it.isNullOrBlank() }.joinToString(", ")
        holder.cbSelect.visibility = if (showSelection) View.VISIBLE else View.GONE
        // Matched by id, so an equal address from another fetch is still checked; a null current
        // address checks none.
        holder.cbSelect.isChecked = currentAddress != null && currentAddress.id == address.id
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, address) }
    }

    override fun getItemCount() = feed.size

    class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tvSubtitle)
        val cbSelect: CheckBox = itemView.findViewById(R.id.cbSelect)
    }

    /**
     * The values only need to differ: HEADER is 1 and every other row is ADDRESS.
     */
    private companion object {
        const val HEADER = 1
        const val ADDRESS = 0
    }
}
