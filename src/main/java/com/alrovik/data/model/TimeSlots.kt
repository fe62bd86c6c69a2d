package com.alrovik.data.model

/** One order type's slots: comma-separated "hh:mm a" times per day. */
class TimeSlots {
    /**
     * E.g. "11:00 AM,11:30 AM" holds two slots.
     */
    var today: String? = null
    var tomorrow: String? = null
    var dayaftertomorrow: String? = null
}
