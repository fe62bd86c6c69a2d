package com.alrovik.data.model

/** One wallet transaction of the user. */
data class WalletHistory(
    var id: String? = null,
    var amount: Float = 0f,
    var description: String? = null,
    var type: String? = null,
    var created_at: String? = null
)
