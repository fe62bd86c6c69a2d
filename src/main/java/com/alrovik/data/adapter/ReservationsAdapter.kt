/*
 * Binds a list of reservations to rows built from the reservation_item layout: each row gets
 * labelled text fields, optional instruction, payment and cancellation lines, a restaurant banner
 * loaded through Glide, and either a Cancel or a Rebook button. Every optional view is set to
 * VISIBLE or GONE on each bind, so a recycled holder never keeps the previous row's state. Button
 * taps hand the row position and its reservation to the matching listener given at construction.
 * The holder looks up its child views once, and the adapter reads only the list passed in, whose
 * size is the row count.
 */
package com.alrovik.data.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrovik.R
import com.alrovik.common.CommonFunctions.Companion.formatDate
import com.alrovik.data.model.Reservation
import com.alrovik.di.AppModule
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators.isNullOrEmpty
import com.alrovik.utils.getCurrencySymbol
import com.alrovik.utils.toNonNullString

class ReservationsAdapter(
    private var reservations: ArrayList<Reservation>,
    private val rebookClickListener: RecyclerViewItemClickListener?,
    private val cancelClickListener: RecyclerViewItemClickListener?
) :
    RecyclerView.Adapter<ReservationsAdapter.ReservationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.reservation_item, parent, false)

        return ReservationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReservationViewHolder, position: Int) {
        val reservation: Reservation = reservations[position]
        // Assigning paintFlags replaces any other paint flags on this view with the underline flag
        // alone, on every bind.
        holder.tvReservationId.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        holder.tvReservationId.text = "Reservation #" + reservation.id
        // Every reservation must carry a restaurant, because the non-null assertion throws a
        // NullPointerException here when it is missing.
        holder.tvRestaurant.text = reservation.restaurant!!.restaurant_name
        holder.tvReservationStatus.text = "Reservation " + reservation.status
        holder.tvReservationName.text = "Name: " + reservation.customer_name
        holder.tvReservationEmail.text = "Email: " + reservation.booking_email
        holder.tvReservationPhone.text = "Phone number: " + reservation.booking_phone
        holder.tvReservationGuest.text = "Guest count: " + reservation.guest_count
        // The instruction row appears only for a non-empty instruction; otherwise it is set to
        // GONE, so a recycled row cannot show an older reservation's text.
        if (!isNullOrEmpty(reservation.booking_instruction)) {
            holder.tvReservationInstruction.visibility = View.VISIBLE
            holder.tvReservationInstruction.text =
                "Instructions: " + reservation.booking_instruction
        } else holder.tvReservationInstruction.visibility = View.GONE

        // The stored date is reformatted from the yyyy-MM-dd pattern to the dd MMM yyyy pattern,
        // and the raw booking time is appended after " at ".
        holder.tvReservationDateTime.text = "Date and time: " + formatDate(
            reservation.booking_date,
            "yyyy-MM-dd",
            "dd MMM yyyy"
        ) + " at " + reservation.booking_time
        holder.tvReservationDate.text = "Date and time: " + formatDate(
            reservation.booking_date,
            "yyyy-MM-dd",
            "dd MMM yyyy"
        ) + " at " + reservation.booking_time
        // The comparison ignores case, so "Pending" and "PENDING" both show only Cancel, while any
        // other status shows only Rebook.
        if (reservation.status.equals("pending", ignoreCase = true)) {
            holder.btnCancel.visibility = View.VISIBLE
            holder.btnRebook.visibility = View.GONE
        } else {
            holder.btnCancel.visibility = View.GONE
            holder.btnRebook.visibility = View.VISIBLE
        }

        // The lambda captures the position and reservation from this bind; if a listener is null,
        // the tap does nothing.
        holder.btnCancel.setOnClickListener { cancelClickListener?.onItemClick(position, reservation) }
        holder.btnRebook.setOnClickListener { rebookClickListener?.onItemClick(position, reservation) }

        // Card and amount are shown only when both values are non-empty, and hidden otherwise, so a
        // recycled row does not keep the previous row's payment lines.
        if (toNonNullString(reservation.card_id).isNotEmpty() && toNonNullString(reservation.booking_amount).isNotEmpty()) {
            holder.txtCard.visibility = View.VISIBLE
            holder.txtAmount.visibility = View.VISIBLE
            holder.txtCard.text = "Card Payment: ** " + toNonNullString(reservation.card_view?.card_number)
            // The currency symbol comes from the preferences built for Application.context, which
            // must be set, or the assertion throws, and it is prefixed directly to the stored
            // amount.
            holder.txtAmount.text = "Paid Amount: " +
                    getCurrencySymbol(
                        AppModule.providePreferences(Application.context!!)) + reservation.booking_amount
        } else {
            holder.txtCard.visibility = View.GONE
            holder.txtAmount.visibility = View.GONE
        }

        //Set restaurant image

        if (reservation.restaurant!!.promotionList != null) {
            if (reservation.restaurant!!.promotionList!!.size > 0) {
                if (!isNullOrEmpty(reservation.restaurant!!.promotionList!![0].promo_image)) {
                    // The same placeholder covers both the loading period and a failed load of the
                    // first promotion's image_url.
                    Glide.with(holder.itemView.context)
                        .load(reservation.restaurant!!.promotionList!![0].image_url!!)
                        .placeholder(R.drawable.restaurant_banner_placeholder)
                        .error(R.drawable.restaurant_banner_placeholder)
                        .into(holder.ivRestaurant)
                } else {
                    Glide.with(holder.itemView.context)
                        .load(R.drawable.restaurant_banner_placeholder)
                        .into(holder.ivRestaurant)
                }
            } else {
                Glide.with(holder.itemView.context)
                    .load(R.drawable.restaurant_banner_placeholder)
                    .into(holder.ivRestaurant)
            }
        } else {
            Glide.with(holder.itemView.context)
                .load(R.drawable.restaurant_banner_placeholder)
                .into(holder.ivRestaurant)
        }


        // Like the instruction row, the cancellation reason is shown only when non-empty and
        // hidden otherwise, which clears it for recycled rows.
        if (!isNullOrEmpty(reservation.cancel_reason)) {
            holder.tvReservationCancelReason.visibility = View.VISIBLE
            holder.tvReservationCancelReason.text =
                "Reason for cancellation: " + reservation.cancel_reason
        } else holder.tvReservationCancelReason.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return reservations.size
    }

    /**
     * Every child view is found once when the holder is created, so binding never repeats the
     * lookups.
     */
    inner class ReservationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vReservation: View? = null
        val tvReservationDate: TextView = itemView.findViewById(R.id.tvReservationDate)
        val tvReservationDateTime: TextView = itemView.findViewById(R.id.tvReservationDateTime)
        val tvReservationName: TextView = itemView.findViewById(R.id.tvReservationName)
        val tvReservationEmail: TextView = itemView.findViewById(R.id.tvReservationEmail)
        val tvReservationPhone: TextView = itemView.findViewById(R.id.tvReservationPhone)
        val tvReservationGuest: TextView = itemView.findViewById(R.id.tvReservationGuest)

        val txtAmount: TextView = itemView.findViewById(R.id.txtAmount)
        val txtCard: TextView = itemView.findViewById(R.id.txtCard)
        val tvReservationStatus: TextView = itemView.findViewById(R.id.tvReservationStatus)
        val tvReservationInstruction: TextView =
            itemView.findViewById(R.id.tvReservationInstructions)
        val tvReservationCancelReason: TextView =
            itemView.findViewById(R.id.tvReservationCancelReason)
        val tvReservationId: TextView = itemView.findViewById(R.id.tvReservationId)
        val tvRestaurant: TextView = itemView.findViewById(R.id.tvRestaurant)
        val ivRestaurant: ImageView = itemView.findViewById(R.id.ivRestaurantBanner)
        val btnRebook: Button = itemView.findViewById(R.id.btnRebook)
        val btnCancel: Button = itemView.findViewById(R.id.btnCancel)

    }
}
