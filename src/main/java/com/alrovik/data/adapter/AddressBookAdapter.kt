/*
 * Shows a list of addresses in a RecyclerView in one of two layouts, chosen by mini_view: a
 * compact selectable list, or full rows that swipe open to reveal edit and delete actions. Both
 * layouts tick the row whose id matches the current address stored in Application.myPreferences.
 * Row taps go to the listeners given to the constructor. Swipe open/closed state lives in a
 * ViewBinderHelper keyed by address id, and saveStates/restoreStates let the host keep it across
 * recreation.
 */
package com.alrovik.data.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.Address
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

class AddressBookAdapter(
    var addresses: ArrayList<Address>,
    var recyclerViewItemClickListener: RecyclerViewItemClickListener?,
    var editItemClickListener: RecyclerViewItemClickListener?,
    var deleteItemClickListener: RecyclerViewItemClickListener?,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Read by both onCreateViewHolder and onBindViewHolder, and each holder is cast to the type
     * matching the flag, so both must see the same value for a given set of holders.
     */
    var mini_view : Boolean = false

    /**
     * Tracks which swipe rows are open, keyed by address id, so a recycled view does not inherit
     * another row's open state.
     */
    private val viewBinderHelper = ViewBinderHelper()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (mini_view) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.dialog_addressbook_items, parent, false)
            MiniAddressViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.address_book_item, parent, false)
            AddressViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val address  = addresses[position]
        if (mini_view) {
            holder as MiniAddressViewHolder
            holder.tvTitle.text = address.title
            holder.tvSubtitle.text = CommonFunctions.StringAppender(address.flat_no,", ", address.address,", ", address.zipcode)
            val currentAddress = Application.myPreferences?.currentAddress
            // Checked only when a current address exists and its id equals this row's; with a
            // stored id of 7, only the row with id 7 is ticked.
            holder.cbSelect.isChecked = !(currentAddress == null || currentAddress.id != address.id)

            // In mini mode the tap does not save the selection itself; it passes position and
            // address to recyclerViewItemClickListener. notifyDataSetChanged rebinds every row,
            // which re-reads the stored current address.
            holder.cvAddress.setOnClickListener {
                holder.cbSelect.isChecked = true
                notifyDataSetChanged()
                recyclerViewItemClickListener?.onItemClick(position, address)
            }
        }
        else{
            holder as AddressViewHolder
            // Binding by id lets the helper reopen or close this row as it was last left.
            viewBinderHelper.bind(holder.swipeRevealLayout, address.id.toString())
            holder.tvTitle.text = address.title
            holder.tvSubtitle.text = CommonFunctions.StringAppender(address.flat_no,", ", address.address,", ", address.zipcode)
            val currentAddress = Application.myPreferences?.currentAddress
            holder.cbSelect.isChecked = !(currentAddress == null || currentAddress.id != address.id)

            // Saves the tapped address as current, then rebinds all rows so the tick moves to this
            // row.
            holder.cvAddress.setOnClickListener {
                Application.myPreferences?.saveCurrentAddress(address)
                notifyDataSetChanged()
            }
            holder.llEdit.setOnClickListener {
                // The row is closed before the callback, so it is not left open after an edit or
                // delete.
                holder.swipeRevealLayout.close(true)
                editItemClickListener?.onItemClick(position, address)
            }
            holder.llDelete.setOnClickListener {
                holder.swipeRevealLayout.close(true)
                deleteItemClickListener?.onItemClick(position, address)
            }
        }
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    /**
     * The host passes its Bundle here and later to restoreStates, so open rows survive activity
     * recreation.
     */
    fun saveStates(outState: Bundle?) {
        viewBinderHelper.saveStates(outState)
    }

    fun restoreStates(inState: Bundle?) {
        viewBinderHelper.restoreStates(inState)
    }

    inner class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById(R.id.tvTitle) as TextView
        val tvSubtitle = itemView.findViewById(R.id.tvSubtitle) as TextView
        val cvAddress = itemView.findViewById(R.id.cvAddress) as LinearLayout
        val cbSelect = itemView.findViewById(R.id.cbSelect) as CheckBox
        val llEdit = itemView.findViewById(R.id.llEdit) as LinearLayout
        val llDelete = itemView.findViewById(R.id.llDelete) as LinearLayout
        val swipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout) as SwipeRevealLayout
    }

    inner class MiniAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById(R.id.tvTitle) as TextView
        val tvSubtitle = itemView.findViewById(R.id.tvSubtitle) as TextView
        val cvAddress = itemView.findViewById(R.id.cvAddress) as LinearLayout
        val cbSelect = itemView.findViewById(R.id.cbSelect) as CheckBox
    }
}
