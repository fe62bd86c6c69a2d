package com.alrovik.data.model

/** An order as the server answers its creation: its id, number, status and whether it is paid. */
class PlacedOrder(
    var id: String? = null,
    var order_number: String? = null,
    var order_status: String? = null,
    var payment_method: String? = null,
    var payment_status: String? = null,
    var order_total: Double = 0.0
)
