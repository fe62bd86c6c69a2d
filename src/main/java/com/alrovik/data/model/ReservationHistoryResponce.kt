package com.alrovik.data.model

/** One page of a user's reservations. */
class ReservationHistoryResponce(var main_reservations: List<Reservation> = emptyList())
