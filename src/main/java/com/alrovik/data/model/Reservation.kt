package com.alrovik.data.model

import java.io.Serializable

/** A table booking; status is one of pending, approved, cancel, rejected, failed. */
class Reservation(
    var id: String? = null,
    var booking_id: String? = null,
    var customer_id: String? = null,
    var restaurant_id: String? = null,
    var customer_name: String? = null,
    var guest_count: String? = null,
    var booking_email: String? = null,
    var booking_phone: String? = null,
    var booking_instruction: String? = null,
    var booking_date: String? = null,
    var booking_time: String? = null,
    var status: String? = null,
    var cancel_reason: String? = null,
    var card_id: String? = null,
    var booking_amount: String? = null,
    var card_view: ReservationCard? = null,
    var restaurant: ReservationRestaurant? = null
) : Serializable

/** The card a booking was paid with. */
class ReservationCard(var card_number: String? = null, var card_brand: String? = null) : Serializable

/** The restaurant of a booking, as the reservation list shows it. */
class ReservationRestaurant(
    var id: String? = null,
    var restaurant_name: String? = null,
    var promotionList: List<Promotion>? = null
) : Serializable

/**
 * A promotion picture of the booking's restaurant; promo_image and image_url are both nullable, so
 * a list row must cope with either missing.
 */
class Promotion(var promo_image: String? = null, var image_url: String? = null) : Serializable
