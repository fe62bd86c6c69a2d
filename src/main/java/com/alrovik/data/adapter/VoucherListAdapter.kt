/*
 * Binds feed entries, each cast to RestaurantVoucher, into rows showing the code and a title with
 * the minimum order amount appended.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application

/** Vouchers to pick from: code, title and minimum order; a tap hands the voucher to [listener]. */
class VoucherListAdapter(private val feed: ArrayList<Any>, private val listener: RecyclerViewItemClickListener) :
    RecyclerView.Adapter<VoucherListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherCode: TextView = view.findViewById(R.id.tvVoucherCode)
        val tvVoucherTitle: TextView = view.findViewById(R.id.tvVoucherTitle)
    }

    override fun getItemCount() = feed.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A feed entry of any other type makes this cast throw.
        val voucher = feed[position] as RestaurantVoucher
        holder.tvVoucherCode.text = voucher.voucher_code
        // A title "Lunch" reads "Lunch (min. order " then the symbol, the formatted minimum and
        // ")"; a null title leaves the line starting with " (min. order".
        holder.tvVoucherTitle.text = (voucher.voucher_title ?: "") +
            " (min. order " + Application.currencySymbol + Application.format(voucher.minimum_value) + ")"
        // The tap forwards the voucher captured at bind together with the holder's position at tap
        // time.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, voucher) }
    }
}
