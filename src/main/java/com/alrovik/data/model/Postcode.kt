package com.alrovik.data.model

import java.io.Serializable

data class Postcode(
    var post_code: String? = null,
    var street: String? = null,
    var post_town: String? = null
) : Serializable
