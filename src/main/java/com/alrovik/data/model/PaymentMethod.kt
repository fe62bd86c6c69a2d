package com.alrovik.data.model

/** A way to pay (cash, a saved Stripe card …) as the payment screens list and store it. */
class PaymentMethod : java.io.Serializable {
    var type: String? = null
    var title: String? = null
    var card_number: String? = null
    var card_id: String? = null
    var stripe_customer_id: String? = null
    var stripe_token_id: String? = null
    var card_brand: String? = null
    var exp_month: String? = null
    var exp_year: String? = null
    var service_type: String? = null
    /**
     * An Int, not an image address; 0 when no logo is set.
     */
    var method_logo: Int = 0
    // the restaurant's payment settings: which method and whether the app offers it
    var payment_method_name: String? = null
    var android_status: String? = null
    var dinein_android_status: String? = null
    /**
     * Defaults to 0.0 when the answer sends no balance.
     */
    var balance: Double = 0.0
}
