package com.alrovik.data.model

/**
 * Time slots; booking_slots are a date's bookable table times ("hh:mm a"); delivery and pickup
 * the cart's slots per order type.
 */
class TimeSlotResponce(var booking_slots: List<String>? = null) {
    /**
     * Null unless the answer carries delivery slots; likewise pickup.
     */
    var delivery: TimeSlots? = null
    var pickup: TimeSlots? = null
}
