package com.alrovik.data.model

import java.io.Serializable

/** A delivery address of the address book; the server adds whether it is in the restaurant's delivery area. */
class Address : Serializable {
    var id: Int = 0
    var customer_id: String? = null
    var title: String? = null
    var flat_no: String? = null
    var address: String? = null
    var zipcode: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var status: String? = null
    var delivery_status: String? = null
    /**
     * Stay false and 0 unless the answer sets them; Gson leaves missing fields at these defaults.
     */
    var deliverable: Boolean = false
    var deliveryCharge: Float = 0f
    var resid: String? = null
    var page: String? = null
    var addressAction: String? = null
    var addressBookId: String? = null
}
