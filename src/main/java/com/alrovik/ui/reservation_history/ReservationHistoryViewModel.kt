/*
 * Lists a user's reservations page by page and cancels one, through ReservationRepo. Each execute
 * method saves its arguments in a plain list and then sets a Boolean tag. The lv property
 * switchMaps on the tag and reads that list, so the list must be written first.
 */
package com.alrovik.ui.reservation_history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.ReservationHistoryResponce
import com.alrovik.data.network.repo.ReservationRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ReservationHistoryViewModel @Inject constructor(private val reservationRepo: ReservationRepo) :
    BaseViewModel<ReservationHistoryNavigator>() {

    // a user's reservations of one status, a page at a time
    private val _tagUpcoming = MutableLiveData<Boolean>()
    /**
     * Order is userId, restaurantId, perPage, page, status, the order the switchMap destructures
     * the list in.
     */
    private var upcomingArgs: List<String> = emptyList()

    fun executeUpcomingOrder(userId: String, restaurantId: String, perPage: String, page: String, status: String) {
        upcomingArgs = listOf(userId, restaurantId, perPage, page, status)
        _tagUpcoming.value = true
    }

    val lvGetUpcomingReservation: LiveData<Event<Resource<ReservationHistoryResponce>>> = _tagUpcoming.switchMap {
        val (userId, restaurantId, perPage, page, status) = upcomingArgs
        reservationRepo.callUpcomingReservations(userId, restaurantId, perPage, page, status)
    }

    // cancel a reservation
    private val _tagCancel = MutableLiveData<Boolean>()
    private var cancelArgs: List<String?> = emptyList()

    fun executeCancleReservation(
        id: String, customer_id: String, restaurant_id: String, booking_id: String, customer_name: String,
        guest_count: String, booking_email: String, booking_phone: String, booking_instruction: String,
        booking_date: String, booking_time: String, source: String, status: String, reason: String?
    ) {
        // Indexes 0 to 13 follow the parameter order, and the switchMap reads them back by
        // position.
        cancelArgs = listOf(
            id, customer_id, restaurant_id, booking_id, customer_name, guest_count, booking_email, booking_phone,
            booking_instruction, booking_date, booking_time, source, status, reason
        )
        _tagCancel.value = true
    }

    val lvCancelReservation: LiveData<Resource<Reservation>> = _tagCancel.switchMap {
        // Only reason can be null, so orEmpty just types the list as List<String>; reason is taken
        // from cancelArgs[13], so a null reason reaches the repository as null, not as an empty
        // string.
        val args = cancelArgs.map { it.orEmpty() }
        reservationRepo.callCancelReservation(
            args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10], args[11], args[12], cancelArgs[13]
        )
    }
}
