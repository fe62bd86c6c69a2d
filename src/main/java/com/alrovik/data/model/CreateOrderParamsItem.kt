package com.alrovik.data.model

/** A line of a dine-in order as sent to the EPOS (JSON in the form field `order_items`). */
class CreateOrderParamsItem {
    var id: String? = null
    var order_id: String? = null
    var product_id: String? = null
    var product_name: String? = null
    /**
     * These two default to empty text, not null, so Gson's default settings always write them.
     */
    var preparation_location_id: String = ""
    var order_spilt_id: String = ""
    var updater_id: String? = null
    var special_instruction: String? = null
    var quantity: Int = 0
    var sent_to_kitchen: Int = 0
    var price: Float = 0f
    var addons_price: Float = 0f
    var ingredients_price: Float = 0f
    var instruction_price: Float = 0f
    var sub_total: Float = 0f
    var total: Float = 0f
    /**
     * Empty lists rather than null, so they are written as [].
     */
    var order_item_addons: ArrayList<OrderItemAddon> = ArrayList()
    var order_item_ingredients: ArrayList<OrderItemIngredient> = ArrayList()
}
