package com.alrovik.data.model

/** A placed order as the order lists give it (the restaurant chat reads these fields). */
class OrderHistory(
    var id: String? = null,
    var order_number: String? = null,
    var created: String? = null,
    var restaurant: RestaurantMiniSnippet? = null,
    var order_type: String? = null,
    var status: String? = null,
    var order_grand_total: Double = 0.0,
    var cart_view: List<HistoryCart>? = null,
    var reviews: OrderReview? = null
)
