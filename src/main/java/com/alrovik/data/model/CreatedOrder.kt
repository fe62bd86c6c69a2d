package com.alrovik.data.model

import java.io.Serializable

/** A dine-in order on the EPOS, as placed, polled and listed in the dine-in history. */
class CreatedOrder : Serializable {
    var id: Int = 0
    /**
     * Stays an empty list, not null, when the answer omits the items.
     */
    var order_items: ArrayList<OrderItem> = ArrayList()
    var sub_total: Float = 0f
    var total: Float = 0f
    var service_charge: Float = 0f
    var discount: Float = 0f
    var gratuity: Float = 0f
    var no_guest: Int = 0
    var delivery_date: String? = null
    var table_id: String? = null
    var table_number: String? = null
    var customer_id: String? = null
    var comment: String? = null
    var customer: OrderCustomer? = null
    var order_status_id: Int = 0
    /** The history tab the order is listed under (set by the app). */
    var status: String? = null
    /**
     * Filled by the app rather than by the server's answer.
     */
    var subAddonName: String? = null
    var addon_total: Float = 0f
}
