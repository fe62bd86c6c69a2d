package com.alrovik.utils

import com.alrovik.R
import com.alrovik.data.model.PaymentMethod

/** The icon of a payment method: cash, PayPal, or a card by its brand. */
fun paymentMethodLogo(method: PaymentMethod): Int = when {
    // The type is checked before the brand, so cash and PayPal never get a card icon. A missing or
    // unknown brand gets the generic card icon.
    method.type.equals("cod", ignoreCase = true) -> R.drawable.icon_cod
    method.type.equals("paypal", ignoreCase = true) -> R.drawable.icon_paypal
    method.card_brand.equals("visa", ignoreCase = true) -> R.drawable.icon_visa
    method.card_brand.equals("mastercard", ignoreCase = true) -> R.drawable.icon_mastercard
    else -> R.drawable.icon_card
}
