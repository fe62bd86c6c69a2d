package com.alrovik.data.model

/** The dine-in vouchers valid between two dates. */
class DineInVoucherList {
    /**
     * Starts empty, so a missing list reads as no vouchers.
     */
    var voucherList: ArrayList<RestaurantVoucher> = ArrayList()
}
