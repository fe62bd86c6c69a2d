package com.alrovik.data.model

/** A created payment intent; payment_intent_id carries the intent's client secret. */
data class PaymentIntentResponce(var payment_intent_id: String? = null)
