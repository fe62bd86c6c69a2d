package com.alrovik.data.model

/** A chosen slot: its label (name), time ("hh:mm a"), date and how many days from today. */
class TimeSlot {
    var name: String? = null
    var time: String? = null
    var date: String? = null
    /**
     * 0 today, 1 tomorrow, 2 the day after.
     */
    var plusDay: Int = 0
}
