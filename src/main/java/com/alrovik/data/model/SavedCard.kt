package com.alrovik.data.model

/** A card the user saved with Stripe (stripe_token_id is the PaymentMethod id, pm_…). */
data class SavedCard(
    var id: String? = null,
    var card_number: String? = null,
    var card_brand: String? = null,
    var exp_month: String? = null,
    var exp_year: String? = null,
    var stripe_customer_id: String? = null,
    var stripe_token_id: String? = null,
    var service_type: String? = null
)
