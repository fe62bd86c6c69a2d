/*
 * One choice of an add-on group, tied to it by mainaddons_id; its three selection flags all start
 * false.
 */
package com.alrovik.data.model

import java.io.Serializable

/** One choice of an add-on group. */
class SubAddOn : Serializable {
    var id: Int = 0
    var mainaddons_id: Int = 0
    var subaddons_name: String? = null
    var subaddons_price: Float = 0f
    var selected: Boolean = false
    var selectedForView: Boolean = false
    var allSelected: Boolean = false
}
