package com.alrovik.data.model

/** Time slots; booking_slots are a date's bookable table times ("hh:mm a"). */
class TimeSlotResponce(var booking_slots: List<String>? = null)
