package com.alrovik.data.model

/** One page of the user's orders. */
class OrderHistoryResponce {
    /**
     * Starts empty, so a page without orders reads as none.
     */
    var orderhistory: List<OrderHistory> = ArrayList()
}
