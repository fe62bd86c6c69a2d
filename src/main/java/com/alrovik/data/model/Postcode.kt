/*
 * An address found by postcode search; latitude and longitude arrive as strings, not numbers.
 */
package com.alrovik.data.model

import java.io.Serializable

data class Postcode(
    var post_code: String? = null,
    var street: String? = null,
    var post_town: String? = null,
    var dependent_locality: String? = null,
    var latitude: String? = null,
    var longitude: String? = null
) : Serializable
