/*
 * Lists the cart screen's clicks. CartViewModel forwards each one to the screen through its weakly
 * held navigator.
 */
package com.alrovik.ui.cart

interface CartNavigator {
    fun llCustomPickupClick()
    fun llCustomDeliveryClick()
    fun selectAddress()
    fun selectDateClick()
    fun placeOrderClick()
    fun ivCloseSplitClick()
    fun btnApplyPromocode()
    fun voucherListClick()
    fun editOrderClick()
    fun selectProductsClick()
}
