package com.alrovik.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/** One line of the delivery cart (Room). */
@Entity(tableName = "cart_items")
class CartItem : Serializable {
    /**
     * A new line keeps 0 here so Room assigns the next id, which the ordering of getAll follows.
     */
    @PrimaryKey(autoGenerate = true)
    var cartItemId: Int = 0
    /** The variant (size) id. */
    @ColumnInfo(defaultValue = "0")
    var id: Int = 0
    @ColumnInfo(defaultValue = "0")
    var menu_id: Int = 0
    var menu_name: String? = null
    var menu_size: String? = null
    var menu_type: String? = null
    @ColumnInfo(defaultValue = "0")
    var res_id: Int = 0
    var addon_name: String? = null
    /**
     * Stored as given; nothing here keeps total equal to quantity times the prices.
     */
    var addon_price: Float = 0f
    var menu_price: Float = 0f
    var quantity: Int = 0
    var total: Float = 0f
    /** The chosen add-on groups with their chosen choices, as JSON. */
    var mainAddons: String? = null
}
