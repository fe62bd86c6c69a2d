package com.alrovik.data.model

class PaymentMethod {
    var type: String? = null
}
