package com.alrovik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A line of a dine-in order on the EPOS (Room table order_items for the local copy). The dine-in
 * screens read it by position as well as by name, so the property order is fixed: component4 is
 * the line's id, 5 the product id, 6 its name, 7 the size, 9 the id a new cart line takes, 13 the
 * special instruction, 15 the unit price, 19 the instruction price, 25 the quantity, 34 and 35
 * the add-ons and ingredients.
 */
@Entity(tableName = "order_items")
data class OrderItem(
    var created_at: String? = null,
    var updated_at: String? = null,
    var sort_order: Int = 0,
    var id: String? = null,
    var product_id: String? = null,
    var product_name: String? = null,
    var product_size: String? = null,
    var product_short_name: String? = null,
    var order_id: String? = null,
    var preparation_location_id: String? = null,
    var order_spilt_id: String? = null,
    var updater_id: String? = null,
    var special_instruction: String? = null,
    var sent_to_kitchen: Int = 0,
    var price: Float = 0f,
    var sub_total: Float = 0f,
    var addons_price: Float = 0f,
    var ingredients_price: Float = 0f,
    var instruction_price: Float = 0f,
    var discount: Float = 0f,
    var tax: Float = 0f,
    var total: Float = 0f,
    var banquet: Boolean = false,
    var is_void: Boolean = false,
    var quantity: Int = 0,
    var variant_id: String? = null,
    var category_id: String? = null,
    var category_name: String? = null,
    var course: String? = null,
    var status: String? = null,
    var kitchen_note: String? = null,
    var printed: Int = 0,
    var refunded: Int = 0,
    var order_item_addons: ArrayList<OrderItemAddon> = ArrayList(),
    var order_item_ingredients: ArrayList<OrderItemIngredient> = ArrayList(),
    var addon_name: String? = null
) : Serializable {
    /**
     * Declared in the body, not the constructor, so it is no component and cannot shift the
     * positions the dine-in screens read; it is also left out of equals, hashCode, toString and
     * copy. Left at 0, Room assigns it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var localId: Long = 0
}
