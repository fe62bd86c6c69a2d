package com.alrovik.data.model

import java.io.Serializable

/** One line of an ordered cart (`cart_view` of an order). */
class HistoryCart : Serializable {
    var menu_id: Int = 0
    var menu_name: String? = null
    var subaddons_name: String? = null
    var restaurant_id: Int = 0
    var menu_price: Float = 0f
    var quantity: Int = 0
    var total_price: Float = 0f
    /**
     * Null when the line's menu item is not sent; read menu_type through a null check.
     */
    var restaurant_menu: HistoryCartMenu? = null
}

/** The menu item behind an ordered line. */
class HistoryCartMenu : Serializable {
    var menu_type: String? = null
}
