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
        cancelArgs = listOf(
            id, customer_id, restaurant_id, booking_id, customer_name, guest_count, booking_email, booking_phone,
            booking_instruction, booking_date, booking_time, source, status, reason
        )
        _tagCancel.value = true
    }

    val lvCancelReservation: LiveData<Resource<Reservation>> = _tagCancel.switchMap {
        val a = cancelArgs.map { it.orEmpty() }
        reservationRepo.callCancelReservation(
            a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], cancelArgs[13]
        )
    }
}
