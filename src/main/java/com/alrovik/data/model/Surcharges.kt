package com.alrovik.data.model

import java.io.Serializable

/** An extra charge on a cart or an order. */
class Surcharges : Serializable {
    var surcharge_name: String? = null
    /**
     * Amount as a Float; 0 when the answer omits it.
     */
    var surcharge_amount: Float = 0f
}
