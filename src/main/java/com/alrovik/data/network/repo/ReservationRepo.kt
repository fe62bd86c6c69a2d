/*
 * Forwards the table booking calls to ApiService through BaseRepo.call. updateBooking and
 * callUpcomingReservations map each Resource into an Event, while the other calls return plain
 * Resource LiveData. The booking details are passed field by field to each booking call.
 */
package com.alrovik.data.network.repo

import androidx.lifecycle.map
import com.alrovik.data.network.ApiService
import com.alrovik.utils.Event
import javax.inject.Inject

class ReservationRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * The bookable time slots of one restaurant on one date.
     */
    fun callGetBookingTimeSlot(restaurantId: String, date: String) =
        call(apiService.getBookingTimeSlots(restaurantId, date))

    fun getUserProfile() = call(apiService.getUser())

    /**
     * phone_verify may be null; it is passed to the service as it is.
     */
    fun callUpdateProfile(
        id: String, first_name: String, last_name: String, username: String, phone_number: String, phone_verify: String?
    ) = call(apiService.updateProfileWithVerification(id, first_name, last_name, username, phone_number, phone_verify))

    /**
     * Sends the booking's guest count, contact details, instruction, date and time together with
     * its type and status.
     */
    fun callBookTable(
        customer_id: String, restaurant_id: String, booking_id: String, customer_name: String, guest_count: String,
        booking_email: String, booking_phone: String, booking_instruction: String, booking_date: String,
        booking_time: String, type: String, status: String
    ) = call(
        apiService.bookTable(
            customer_id, restaurant_id, booking_id, customer_name, guest_count, booking_email, booking_phone,
            booking_instruction, booking_date, booking_time, type, status
        )
    )

    /**
     * Adds the card id, transaction id and amount to the booking details; each Resource, Loading
     * included, is wrapped in a new Event.
     */
    fun updateBooking(
        booking_id: String, cardId: String, txnId: String, bookingAmount: String, customer_id: String,
        restaurant_id: String, customer_name: String, guest_count: String, booking_email: String,
        booking_phone: String, booking_instruction: String, booking_date: String, booking_time: String
    ) = call(
        apiService.updateBooking(
            booking_id, cardId, txnId, bookingAmount, customer_id, restaurant_id, customer_name, guest_count,
            booking_email, booking_phone, booking_instruction, booking_date, booking_time
        )
    ).map { Event(it) }

    /**
     * Pages through the reservations by perPage and page, filtered by status, with each Resource
     * wrapped in an Event.
     */
    fun callUpcomingReservations(userId: String, restaurantId: String, perPage: String, page: String, status: String) =
        call(apiService.getReservations(userId, restaurantId, perPage, page, status)).map { Event(it) }

    /**
     * Sends the full booking again with source, status and a reason that may be null.
     */
    fun callCancelReservation(
        id: String, customer_id: String, restaurant_id: String, booking_id: String, customer_name: String,
        guest_count: String, booking_email: String, booking_phone: String, booking_instruction: String,
        booking_date: String, booking_time: String, source: String, status: String, reason: String?
    ) = call(
        apiService.cancelReservation(
            id, customer_id, restaurant_id, booking_id, customer_name, guest_count, booking_email, booking_phone,
            booking_instruction, booking_date, booking_time, source, status, reason
        )
    )

    /**
     * Reads one reservation by its id.
     */
    fun callFetchReservation(reservationId: String) = call(apiService.getReservation(reservationId))
}
