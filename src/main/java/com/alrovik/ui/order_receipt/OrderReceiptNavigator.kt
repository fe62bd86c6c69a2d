package com.alrovik.ui.order_receipt

/**
 * The receipt screen implements this to open the review form.
 */
interface OrderReceiptNavigator {
    fun addReviewClick()
}
