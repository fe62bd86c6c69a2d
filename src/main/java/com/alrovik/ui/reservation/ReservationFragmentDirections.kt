/*
 * Builds the argument-free action from the booking screen to the reservation history, used when a
 * booking ends.
 */
package com.alrovik.ui.reservation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class ReservationFragmentDirections private constructor() {
    companion object {
        fun actionReservationToReservationHistory(): NavDirections =
            ActionOnlyNavDirections(R.id.action_reservation_to_reservation_history)
    }
}
