package com.alrovik.data.model

import java.io.Serializable

/** The user's customer record on a restaurant's EPOS. */
class EposCustomer : Serializable {
    /**
     * A string id, unlike the Int id of UserDetails.
     */
    var id: String? = null
    var distance: String? = null
}
