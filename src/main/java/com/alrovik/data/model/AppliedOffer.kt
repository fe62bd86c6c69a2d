package com.alrovik.data.model

/** A free product the offer check grants; the cart reads it by position (3 menu id, 5 name, 11 quantity). */
data class AppliedOffer(
    var id: Int = 0,
    var offer_id: Int = 0,
    var menu_id: Int = 0,
    var restaurant_id: Int = 0,
    var menu_name: String? = null,
    var offer_from: String? = null,
    var offer_to: String? = null,
    var product_qty: Int = 0,
    var offer_qty: Int = 0,
    var order_type: String? = null,
    var quantity: Int = 0
)
