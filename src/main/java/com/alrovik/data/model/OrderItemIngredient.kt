package com.alrovik.data.model

import java.io.Serializable

/**
 * An ingredient change of a dine-in order line ("Extra 2 cheese", "No onion"); DineInHome reads
 * component8 (name), 11 (price), 12 (quantity), 13 (with), 14 (without).
 */
data class OrderItemIngredient(
    var id: String? = null,
    var order_item_id: String? = null,
    var ingredient_id: String? = null,
    var product_id: String? = null,
    var updater_id: String? = null,
    var sent_to_kitchen: Int = 0,
    var unit: String? = null,
    var ingredient_name: String? = null,
    var ingredient_short_name: String? = null,
    var default_quantity: Int = 0,
    var price: Float = 0f,
    var quantity: Int = 0,
    var with: Boolean = false,
    var without: Boolean = false,
    var total: Float = 0f
) : Serializable
