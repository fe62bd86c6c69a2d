package com.alrovik.data.model

import java.io.Serializable

/** A restaurant's business on the EPOS. */
class Business : Serializable {
    var id: String? = null
}
