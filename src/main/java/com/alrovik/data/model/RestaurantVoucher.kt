package com.alrovik.data.model

/** A promo code: "price" (offer_value off) or "percentage" (offer_value % off) from minimum_value up. */
class RestaurantVoucher {
    var id: Int = 0
    var voucher_code: String? = null
    var voucher_title: String? = null
    var offer_mode: String? = null
    var offer_value: Float = 0f
    /**
     * E.g. percentage 10 with minimum_value 20: a 30 cart saves 3.
     */
    var minimum_value: Float = 0f
    var expiry_date: String? = null
}
