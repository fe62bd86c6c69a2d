package com.alrovik.data.model

/** A product that a multi-product offer lets the customer choose for free. */
class OfferProduct {
    var id: Int = 0
    var menu_id: Int = 0
    var name: String? = null
    /**
     * Marks a chosen free product; starts false.
     */
    var checked: Boolean = false
    var quantity: Int = 0
}
