package com.alrovik.data.model

import java.io.Serializable

/** One menu category with its items, as the menu call answers. */
class MenuItemNew : Serializable {
    var id: Int = 0
    var category_name: String? = null
    /**
     * Null when the answer carries no menu for the category; check before iterating.
     */
    var menu: ArrayList<Menu>? = null
}
