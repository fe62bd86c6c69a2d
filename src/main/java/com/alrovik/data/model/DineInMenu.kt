package com.alrovik.data.model

import java.io.Serializable

/** A dine-in menu item of the EPOS; `addons` are the options its item sheet offers. */
class DineInMenu : Serializable {
    var id: Int = 0
    var name: String? = null
    var short_name: String? = null
    var description: String? = null
    var image_url: String? = null
    var price: Float = 0f
    var category_id: Int = 0
    var category_name: String? = null
    var is_dinein: Boolean = false
    var is_banquet: Boolean = false
    var disabled: Boolean = false
    /**
     * Null unless the answer carries addons; check before building the item sheet.
     */
    var addons: ArrayList<OrderItemAddon>? = null
    var showImage: Boolean = false
}
