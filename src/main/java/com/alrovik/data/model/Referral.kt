/*
 * Referral settings; referral_amount is numeric, while invite_amount stays a string.
 */
package com.alrovik.data.model

data class Referral(
    var referral_amount: Double = 0.0,
    var referral_text: String? = null,
    var referral_option: String? = null,
    var invite_amount: String? = null
)
