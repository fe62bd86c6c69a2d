package com.alrovik.data.model

import java.io.Serializable

/** A table status of the EPOS ("Vacant", "Occupied" …). */
class TablesStatuses : Serializable {
    var id: Int = 0
    /**
     * The status name as the EPOS spells it, null if unsent.
     */
    var status: String? = null
}
