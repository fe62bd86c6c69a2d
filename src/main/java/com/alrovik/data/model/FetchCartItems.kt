package com.alrovik.data.model

/** One item of the user's cart as the server keeps it. */
class FetchCartItems {
    var id: Int = 0
    var menu_id: Int = 0
    var menu_name: String? = null
    var menu_price: Float = 0f
    var quantity: Int = 0
    var restaurant_id: Int = 0
    /**
     * The add-on names come as one string, not a list.
     */
    var subaddons_name: String? = null
}
