package com.alrovik.data.model

/** A placed order as the order lists answer it. */
class OrderHistory {
    var id: Int = 0
    var order_type: String? = null
    var status: String? = null
    var order_number: String? = null
    var reviews: Any? = null
}
