package com.alrovik.data.model

import java.io.Serializable

/** The business behind a restaurant; connect_service = its cards are paid through Stripe Connect. */
data class Business(var id: String? = null, var connect_service: Boolean = false) : Serializable
