/*
 * Lets the voucher list ViewModel hand a promo-code apply back to its screen.
 */
package com.alrovik.ui.voucher_list

interface VoucherListNavigator {
    fun applyPromoCode()
}
