package com.alrovik.data.model

import java.io.Serializable

/** An add-on group with its choices and limits; equal by id. */
class MainAddOn : Serializable {
    var id: Int = 0
    var mainaddons_name: String? = null
    var mainaddons_mini_count: Int = 0
    var mainaddons_count: Int = 0
    var sub_addons: ArrayList<SubAddOn>? = null
    var selected: Boolean = false
    var selectedSubAddons: Int = 0
    var selectedSubAddonsPrice: Float = 0f

    /**
     * Equality ignores the choices, so a list's contains or indexOf finds a group by id alone.
     */
    override fun equals(other: Any?): Boolean = other is MainAddOn && other.id == id
    override fun hashCode(): Int = id
}
