package com.alrovik.data.model

import java.io.Serializable

/** A dine-in table and its current status. */
class Tables : Serializable {
    var id: Int = 0
    /**
     * The table's label as a string, not its id.
     */
    var number: String? = null
    var table_status: TablesStatuses? = null
}
