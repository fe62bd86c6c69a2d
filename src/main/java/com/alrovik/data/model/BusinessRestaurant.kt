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
    var booking_amount: String? = null,
    // the cart (issue 5): where orders leave from, service charge (type 0 = % of the subtotal),
    // tips, minimum order, open (status) and the payment screen's limits
    var sourcelatitude: String? = null,
    var sourcelongitude: String? = null,
    var status: Boolean = false,
    var minimum_order: Float = 0f,
    var servicecharge_delivery: Boolean = false,
    var servicecharge_picked: Boolean = false,
    var service_charge_type: Int = 0,
    var service_charge: Float = 0f,
    var driver_tip: Boolean = false,
    var surcharges: List<Surcharges> = ArrayList(),
    var payment_methods: List<PaymentMethod>? = null,
    var paypal_minimum_order: Float = 0f,
    var card_minimum_order: Float = 0f,
    var epos_customer: EposCustomer? = null
) : Serializable
