package com.alrovik.data.model

import java.io.Serializable

/** A dine-in menu category of the EPOS; top-level ones (no parent_id) carry their sub-categories. */
class DineinCategories : Serializable {
    var id: Int = 0
    var title: String? = null
    /**
     * A string, not an Int; null marks a top-level category.
     */
    var parent_id: String? = null
    var disabled: Boolean = false
    var children: ArrayList<DineinCategories>? = null
}
