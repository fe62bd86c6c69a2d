package com.alrovik.data.model

/** A menu category chip and list heading; equal by category_id. */
class Category() {
    var category_name: String? = null
    var category_id: Int = 0
    var menuNew: ArrayList<Menu>? = null
    /** The dine-in category's sub-categories. */
    var children: ArrayList<DineinCategories> = ArrayList()

    constructor(name: String, id: Int) : this() {
        category_name = name
        category_id = id
    }

    /**
     * Equality ignores the name, so two categories with the same id count as one in sets and list
     * lookups.
     */
    override fun equals(other: Any?): Boolean = other is Category && other.category_id == category_id
    override fun hashCode(): Int = category_id
}
