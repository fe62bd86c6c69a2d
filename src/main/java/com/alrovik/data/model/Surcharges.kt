package com.alrovik.data.model

class Surcharges : java.io.Serializable {
    var surcharge_name: String? = null
    var surcharge_amount: Float = 0f
}
