package com.alrovik.data.model

import java.io.Serializable

/** A way to pay ("stripe", "paypal", "cod", "wallet" …) and, for cards, the card's brand. */
class PaymentMethod : Serializable {
    var type: String? = null
    var card_brand: String? = null
}
