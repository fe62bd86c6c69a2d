package com.alrovik.data.model

/** An ordered line as the server gives it back for a reorder. */
class FetchCartItems {
    var id: String? = null
    var menu_id: String? = null
    var menu_name: String? = null
    var restaurant_id: String? = null
    var subaddons_name: String? = null
    var menu_price: Float = 0f
    var quantity: Int = 0
}
