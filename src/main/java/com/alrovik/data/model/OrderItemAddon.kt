package com.alrovik.data.model

import java.io.Serializable

/** An add-on of a dine-in order line; DineInHome reads component7 (name), 11 (price), 12 (total). */
data class OrderItemAddon(
    var id: String? = null,
    var order_item_id: String? = null,
    var addon_id: String? = null,
    var addon_group_id: String? = null,
    var addon_group_name: String? = null,
    var quantity: Int = 1,
    var addon_name: String? = null,
    var addon_short_name: String? = null,
    var updater_id: String? = null,
    var sent_to_kitchen: Int = 0,
    var price: Float = 0f,
    var total: Float = 0f
) : Serializable
