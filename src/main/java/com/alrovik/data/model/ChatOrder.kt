package com.alrovik.data.model

/** One of the user's recent orders, as the support chat lists them. */
class ChatOrder(
    var id: String? = null,
    var order_number: String? = null,
    var restaurant: RestaurantMiniSnippet? = null
)
