package com.alrovik.data.model

class TimeSlotResponce {
    var delivery: TimeSlots? = null
    var pickup: TimeSlots? = null
}
