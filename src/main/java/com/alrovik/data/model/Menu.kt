/*
 * Holds a menu item from the menu and item-detail calls. equals and hashCode use id alone, so
 * HashSet, contains and indexOf treat two copies with one id as the same item even when their
 * prices or sizes differ.
 */
package com.alrovik.data.model

import java.io.Serializable

/** A menu item; equal by id. */
class Menu : Serializable {
    var id: Int = 0
    var restaurant_id: Int = 0
    var category_id: Int = 0
    var menu_name: String? = null
    var menu_description: String? = null
    var menu_image: String? = null
    var image_url: String? = null
    var menu_type: String? = null
    var price_option: String? = null
    var menu_addon: String? = null
    var featured: String? = null
    var productPercentage: Float = 0f
    var showImage: Boolean = false
    var is_suggest: Int = 0
    var variants: ArrayList<Variant>? = null
    var menu_details: ArrayList<Variant>? = null
    var dinein_menu_details: ArrayList<Variant>? = null

    override fun equals(other: Any?): Boolean = other is Menu && other.id == id
    override fun hashCode(): Int = id
}
