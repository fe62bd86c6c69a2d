/*
 * Shows one row per Tables entry with its number and status text, colours the status by whether it
 * reads Vacant, and reports taps on the whole row with the table.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Tables
import com.alrovik.interfaces.RecyclerViewItemClickListener

/** The table picker's rows: the table's number and its status. */
class DineinTablesAdapter(
    private val tables: ArrayList<Tables>,
    private val listener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<DineinTablesAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTableNumber: TextView = view.findViewById(R.id.tvTableNumber)
        val tvTableStatus: TextView = view.findViewById(R.id.tvTableStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dinein_table, parent, false))

    override fun getItemCount(): Int = tables.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val table = tables[position]
        // A missing table_status gives a null status, which shows as empty text and takes the
        // taken colour.
        val status = table.table_status?.status
        holder.tvTableNumber.text = "Table ${table.number}"
        holder.tvTableStatus.text = status ?: ""
        // The comparison ignores case, so "vacant" also gets the vacant colour; the colour is set
        // on every bind so a recycled row does not keep the previous table's colour.
        holder.tvTableStatus.setTextColor(ContextCompat.getColor(holder.itemView.context,
            if ("Vacant".equals(status, true)) R.color.dinein_table_vacant else R.color.dinein_table_taken))
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, table) }
    }
}
