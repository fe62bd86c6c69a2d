package com.alrovik.ui.payment

/** Clicks of the payment screen (and of SelectCard, which shares its view model). */
interface PaymentNavigator {
    fun placeOrderClick()
    /**
     * Payment implements it as a no-op.
     */
    fun ivCloseSplit()
}
