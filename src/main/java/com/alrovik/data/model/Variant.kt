package com.alrovik.data.model

import java.io.Serializable

/** A size of a menu item, with its add-on groups. */
class Variant : Serializable {
    var id: Int = 0
    var menu_id: Int = 0
    var sub_name: String? = null
    /**
     * Field names double as JSON keys, so keep orginal_price spelt as is.
     */
    var orginal_price: Float = 0f
    var main_addons: ArrayList<MainAddOn>? = null
}
