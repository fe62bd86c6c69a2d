/*
 * Cart screen callbacks that DineInCartViewModel forwards from its clicks.
 */
package com.alrovik.ui.dinein_cart

interface DineInCartNavigator {
    fun ivBackClick()
    fun btnPlaceOrderClick()
}
