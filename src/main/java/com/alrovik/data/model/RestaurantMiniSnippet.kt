package com.alrovik.data.model

/** The cart card of home's snippet carousel. */
class RestaurantMiniSnippet {
    var items: String? = null
    var total: Double = 0.0
}
