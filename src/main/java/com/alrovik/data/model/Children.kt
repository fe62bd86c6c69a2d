package com.alrovik.data.model

/** A sub-category chip of the dine-in menu. */
class Children {
    /**
     * 0 and null until Gson fills them from the answer.
     */
    var id: Int = 0
    var name: String? = null
}
