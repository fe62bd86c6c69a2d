package com.alrovik.data.model

/** A ready-made instruction chip; order_type is "delivery", "pickup" or "both". */
class DefaultInstructions {
    var id: Int = 0
    var message: String? = null
    var order_type: String? = null
    /**
     * Starts false, so every chip arrives unselected.
     */
    var isSelected: Boolean = false
}
