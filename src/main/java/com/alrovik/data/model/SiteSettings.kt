package com.alrovik.data.model

data class SiteSettings(
    var currency_symbol: String? = null,
    var phone_verification: String? = null,
    var signup_verify: String? = null
)
