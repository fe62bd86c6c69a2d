/*
 * The user record that the sign-in, user and profile calls answer with; wallet and points are
 * Doubles, while first_user, phone_verify and deleted_status are strings.
 */
package com.alrovik.data.model

import java.io.Serializable

data class UserDetails(
    var id: Int? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var username: String? = null,
    var email: String? = null,
    var phone_number: String? = null,
    var image_url: String? = null,
    var wallet_amount: Double = 0.0,
    var total_earn_point: Double = 0.0,
    var first_user: String? = null,
    var phone_verify: String? = null,
    var deleted_status: String? = null
) : Serializable
