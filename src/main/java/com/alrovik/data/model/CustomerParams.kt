package com.alrovik.data.model

/** The customer part of a dine-in order update (sent as JSON in the form field `customer`). */
class CustomerParams {
    /**
     * Unset fields stay null and, with Gson's default settings, are left out of the JSON.
     */
    var id: String? = null
    var mobile: String? = null
    var name: String? = null
    var email: String? = null
    var street: String? = null
    var postcode: String? = null
    var house_no: String? = null
    var city: String? = null
    var distance: String? = null
    var news_letter: String? = null
}
