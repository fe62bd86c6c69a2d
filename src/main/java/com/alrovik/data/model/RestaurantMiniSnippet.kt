package com.alrovik.data.model

/** The few restaurant fields an order carries in the chats; as home's cart card, its items and total. */
class RestaurantMiniSnippet(
    var id: String? = null,
    var restaurant_name: String? = null,
    var logo: String? = null,
    var items: String? = null,
    var total: Double = 0.0
)
