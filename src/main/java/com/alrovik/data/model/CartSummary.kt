package com.alrovik.data.model

/** Count and total of the cart's lines, read by a Room query. */
data class CartSummary(var items: Int = 0, var total: Double = 0.0)
