package com.alrovik.data.model

import java.io.Serializable

/** A table booking. */
class Reservation : Serializable {
    var id: String? = null
    var status: String? = null
    var customer_name: String? = null
    var booking_email: String? = null
    var booking_phone: String? = null
    var guest_count: String? = null
    var booking_date: String? = null
    var booking_time: String? = null
    var booking_instruction: String? = null
    var card_id: String? = null
    var booking_amount: String? = null
    var card_view: CardDetail? = null
    var restaurant: BusinessRestaurant? = null
}
