package com.alrovik.data.model

/** One cart line as the user's server cart keeps it. */
class UploadCartItems {
    var subaddons_name: String? = null
    var menu_price: Float = 0f
    var menu_id: Int = 0
    var menu_name: String? = null
    var quantity: Int = 0
    var restaurant_id: Int = 0
    var total_price: Float = 0f
    /**
     * Nullable, unlike the Int ids beside it.
     */
    var customer_id: Int? = null
}
