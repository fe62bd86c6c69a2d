package com.alrovik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/** One line of the dine-in cart (Room). */
@Entity(tableName = "dinein_cart_items")
class DineInCartItem : Serializable {
    /**
     * Left at 0, Room assigns the next id on insert; the id below is the EPOS line's id, a
     * separate value.
     */
    @PrimaryKey(autoGenerate = true)
    var cartItemId: Int = 0
    /** The EPOS order line's id once the line is on the order. */
    var id: Int = 0
    var menu_id: Int = 0
    var menu_name: String? = null
    var menu_size: String? = null
    var menu_type: String? = null
    var res_id: Int = 0
    var addon_name: String? = null
    var addon_price: Float = 0f
    var menu_price: Float = 0f
    var quantity: Int = 0
    var total: Float = 0f
    var mainAddons: String? = null
    var instruction: String? = null
    var instruction_price: Float = 0f
    var ingredients_price: Float = 0f
    var sent_to_kitchen: Int = 0
    /**
     * Both lists start empty rather than null.
     */
    var order_item_addons: ArrayList<OrderItemAddon> = ArrayList()
    var order_item_ingredients: ArrayList<OrderItemIngredient> = ArrayList()
}
