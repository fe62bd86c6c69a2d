package com.alrovik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/** One line of the delivery cart (Room). */
@Entity(tableName = "cart_items")
class CartItem : Serializable {
    @PrimaryKey(autoGenerate = true)
    var cartItemId: Int = 0
    var id: String? = null
    var menu_id: String? = null
    var menu_name: String? = null
    var menu_size: String? = null
    var menu_type: String? = null
    var res_id: String? = null
    var addon_name: String? = null
    var addon_price: Float = 0f
    var menu_price: Float = 0f
    var quantity: Int = 0
    var total: Float = 0f
}
