/*
 * Shows the user's saved cards as swipeable rows with a brand logo, the stored card digits after a
 * mask and a mark on the card that matches the default payment method. That default is read from
 * Application.myPreferences on each bind rather than held by the adapter. A tap on the card area
 * or on the revealed delete area passes the position and card to one of two optional listeners. A
 * delete tap also closes the swipe.
 */
package com.alrovik.data.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.alrovik.R
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.SavedCard
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.utils.paymentMethodLogo

class SavedCardsAdapter(
    private var savedCards: ArrayList<SavedCard>,
    private var selectedSavedCard: Int,
    private val recyclerViewItemClickListener: RecyclerViewItemClickListener?,
    private val removeCardListener: RecyclerViewItemClickListener?
) : RecyclerView.Adapter<SavedCardsAdapter.SavedCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_saved_card, parent, false)
        return SavedCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: SavedCardViewHolder, position: Int) {
        val savedCard = savedCards[position]

        // A throwaway PaymentMethod of type "Stripe" carrying only this card's brand is built so
        // that paymentMethodLogo can pick the logo resource.
        val paymentMethod = PaymentMethod()
        paymentMethod.type = "Stripe"
        paymentMethod.card_brand = savedCard.card_brand
        holder.ivMethod.setImageResource(paymentMethodLogo(paymentMethod))
        holder.tvTitle.text = "**** " + savedCard.card_number


        // When the preferences object or its default method is null, every row shows the plain dot
        // and hides the Default label.
        val savedPaymentMethod = Application.myPreferences?.defaultPaymentMethod
        // A card counts as default only when the stored default's type is "stripe" and its
        // stripe_token_id equals this card's, with both checks ignoring case. Each branch sets
        // both the icon and the label, so recycled rows are reset.
        if (savedPaymentMethod != null) {
            if (savedPaymentMethod.type.equals("stripe", ignoreCase = true) &&
                (savedPaymentMethod.stripe_token_id.equals(savedCard.stripe_token_id, ignoreCase = true))
            ) {
                holder.ivSelect.setImageResource(R.drawable.ic_baseline_done_24_contrast_color)
                holder.tvDefault.visibility = View.VISIBLE
            } else {
                holder.tvDefault.visibility = View.GONE
                holder.ivSelect.setImageResource(R.drawable.dot_contrast_circle)
            }
        } else {
            holder.tvDefault.visibility = View.GONE
            holder.ivSelect.setImageResource(R.drawable.dot_contrast_circle)
        }

        holder.llCard.setOnClickListener {
            recyclerViewItemClickListener?.onItemClick(
                position,
                savedCard
            )
        }


        // The removal listener is told first, then the row's swipe layout is closed with
        // animation, hiding the delete area again.
        holder.llDelete.setOnClickListener {
            removeCardListener?.onItemClick(position, savedCard)
            holder.swipeRevealLayout.close(true)
        }
    }

    override fun getItemCount(): Int {
        return savedCards.size
    }

    /**
     * Child views, including the SwipeRevealLayout that close() acts on, are looked up once per
     * holder.
     */
    inner class SavedCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val ivSelect: ImageView = itemView.findViewById(R.id.ivSelect)
        val ivMethod: ImageView = itemView.findViewById(R.id.ivMethod)
        val llDelete: LinearLayout = itemView.findViewById(R.id.llDelete)
        val llCard: LinearLayout = itemView.findViewById(R.id.llCard)
        val tvDefault: TextView = itemView.findViewById(R.id.tvDefault)
        val swipeRevealLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout)
    }
}
