/*
 * Exposes the table-reservation form: the restaurant's name, address and phone, the date text, and
 * the radio group of time slots with its no-slots text. It also holds the guest, name, email,
 * phone and instruction fields, the booking amount and the book button. For variable 37 it routes
 * the two clicks it owns, the date text and the book button, to ReservationViewModel; reading the
 * fields is left to the screen.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.reservation.ReservationViewModel

class FragmentReservationBinding(root: View) : ViewDataBinding(root) {
    val tvRestaurantName: TextView = root.findViewById(R.id.tvRestaurantName)
    val tvRestaurantAddress: TextView = root.findViewById(R.id.tvRestaurantAddress)
    val tvRestaurantPhone: TextView = root.findViewById(R.id.tvRestaurantPhone)
    val tvDate: TextView = root.findViewById(R.id.tvDate)
    val tvNoSlots: TextView = root.findViewById(R.id.tvNoSlots)
    val rgSlots: RadioGroup = root.findViewById(R.id.rgSlots)
    val etGuests: EditText = root.findViewById(R.id.etGuests)
    val etName: EditText = root.findViewById(R.id.etName)
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val etPhone: EditText = root.findViewById(R.id.etPhone)
    val etInstructions: EditText = root.findViewById(R.id.etInstructions)
    val tvBookingAmount: TextView = root.findViewById(R.id.tvBookingAmount)
    val btnBook: Button = root.findViewById(R.id.btnBook)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 37) return false
        // The cast throws for a null value or another type before either listener is set.
        val viewModel = value as ReservationViewModel
        tvDate.setOnClickListener { viewModel.onDateClicked() }
        btnBook.setOnClickListener { viewModel.onBookClicked() }
        return true
    }
}
