package com.alrovik.data.model

import java.io.Serializable

/** An order in the user's order lists (previous, upcoming, recent). */
class OrderHistory : Serializable {
    var id: String? = null
    var order_number: String? = null
    var order_type: String? = null
    var status: String? = null
    var created: String? = null
    var order_grand_total: Double = 0.0
    var cart_view: List<HistoryCart>? = null
    var restaurant: BusinessRestaurant? = null
    var reviews: OrderReview? = null
}
