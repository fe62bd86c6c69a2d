package com.alrovik.data.model

import java.io.Serializable

data class BusinessRestaurant(
    var id: String? = null,
    var restaurant_name: String? = null,
    var restaurant_delivery: String? = null,
    var currency_symbol: String? = null,
    var google_login: String? = null,
    var dine_in: Boolean = false,
    var restaurant_booktable: String? = null,
    var wallet_payment: String? = null,
    var dinein_wallet_payment: String? = null,
    var business: Business? = null,
    var restaurant_address: String? = null,
    var restaurant_phone: String? = null,
    var booking_payment: String? = null,
    var booking_amount: String? = null
) : Serializable
