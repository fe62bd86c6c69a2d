/*
 * Carries the restaurant id to the booking screen under restaurant_id; fromBundle throws
 * IllegalArgumentException when that key is missing or null.
 */
package com.alrovik.ui.reservation

import android.os.Bundle

data class ReservationFragmentArgs(val restaurantId: String) {
    fun toBundle(): Bundle = Bundle().apply { putString("restaurant_id", restaurantId) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ReservationFragmentArgs =
            ReservationFragmentArgs(requireNotNull(bundle.getString("restaurant_id")) { "restaurant_id is required" })
    }
}
