/*
 * Site-wide settings; phone_verification, signup_verify and wallet_available are strings rather
 * than booleans, while minimum_wallet and charity_amount are Floats.
 */
package com.alrovik.data.model

data class SiteSettings(
    var currency_symbol: String? = null,
    var phone_verification: String? = null,
    var signup_verify: String? = null,
    var wallet_available: String? = null,
    var minimum_wallet: Float = 0f,
    var stripe_publish_key: String? = null,
    var charity_amount: Float = 0f,
    var charity_message: String? = null,
    /** The server's today, in epoch seconds. */
    var today: Long = 0
)
