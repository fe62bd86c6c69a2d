package com.alrovik.data.model

import java.io.Serializable

/** An EPOS user (the one that dine-in order lines are recorded under). */
class UsersList : Serializable {
    /**
     * An Int id, while order lines hold updater_id as a string.
     */
    var id: Int = 0
    var name: String? = null
}
