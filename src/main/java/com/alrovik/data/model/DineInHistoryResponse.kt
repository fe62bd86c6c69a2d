package com.alrovik.data.model

/** The dine-in history answer: `{"order_history": {"dineInHistory": [...]}}`. */
class DineInHistoryResponse {
    var order_history: DineInHistoryList? = null
}

class DineInHistoryList {
    /**
     * Starts empty; an answer without the array leaves it so.
     */
    var dineInHistory: ArrayList<CreatedOrder> = ArrayList()
}
