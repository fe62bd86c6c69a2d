package com.alrovik.data.model

import java.io.Serializable

data class BusinessRestaurant(
    var id: String? = null,
    var restaurant_name: String? = null,
    var restaurant_delivery: String? = null,
    var currency_symbol: String? = null,
    var restaurant_address: String? = null,
    var restaurant_phone: String? = null,
    var booking_payment: String? = null,
    var booking_amount: String? = null
) : Serializable
