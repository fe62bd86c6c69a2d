/*
 * Binds PaymentMethod rows and marks the one matching the default stored in preferences, which is
 * read afresh on every bind. Row taps and Set default taps go to two separate listeners; the
 * adapter itself stores nothing, so the Default marker moves only when rows are rebound after the
 * listener acts.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.PaymentMethod
import com.alrovik.di.AppModule
import com.alrovik.interfaces.RecyclerViewItemClickListener

/**
 * SelectCard's list of payment methods: a tap on a row picks it, a tap on "Set default" stores it as
 * the default (marked "Default"); the "add" row has no default. onlyCards is kept as the sheet gives it.
 */
class PaymentMethodsAdapter(
    private val activity: Activity,
    private val items: ArrayList<PaymentMethod>,
    private val onlyCards: Boolean,
    private val onSelect: RecyclerViewItemClickListener,
    private val onSetDefault: RecyclerViewItemClickListener
) : RecyclerView.Adapter<PaymentMethodsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivMethod: ImageView = view.findViewById(R.id.ivMethod)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDefault: TextView = view.findViewById(R.id.tvDefault)
        val tvSetDefault: TextView = view.findViewById(R.id.tvSetDefault)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val method = items[position]
        holder.tvTitle.text = method.title
        // A logo of 0 means there is no image; the drawable is cleared so a recycled row does not
        // keep the previous method's icon.
        if (method.method_logo != 0) holder.ivMethod.setImageResource(method.method_logo) else holder.ivMethod.setImageDrawable(null)
        // The "add" row is found by its type, ignoring case, and never counts as a default.
        val isAdd = method.type.equals("add", ignoreCase = true)
        val saved = AppModule.providePreferences(activity).getDefaultPaymentMethod()
        // Both the type (ignoring case) and card_id must match, so two saved methods of the same
        // type are told apart by card_id; with nothing saved no row is marked.
        val isDefault = !isAdd && saved != null && saved.type.equals(method.type, ignoreCase = true) && saved.card_id == method.card_id
        holder.tvDefault.visibility = if (isDefault) View.VISIBLE else View.GONE
        // Set default is hidden on the add row and on the current default, so only other methods
        // offer it.
        holder.tvSetDefault.visibility = if (isAdd || isDefault) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { onSelect.onItemClick(holder.bindingAdapterPosition, method) }
        holder.tvSetDefault.setOnClickListener { onSetDefault.onItemClick(holder.bindingAdapterPosition, method) }
    }
}
