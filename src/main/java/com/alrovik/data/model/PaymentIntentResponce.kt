package com.alrovik.data.model

/** A created payment intent; payment_intent_id is its client secret. */
class PaymentIntentResponce(var id: String? = null, var payment_intent_id: String? = null, var status: String? = null)
