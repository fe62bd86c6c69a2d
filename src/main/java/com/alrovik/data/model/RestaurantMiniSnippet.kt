package com.alrovik.data.model

/** The few restaurant fields an order carries in the chats. */
class RestaurantMiniSnippet(
    var id: String? = null,
    var restaurant_name: String? = null,
    var logo: String? = null
)
