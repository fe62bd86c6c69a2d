/*
 * Backs order tracking by forwarding the review and home clicks to the navigator. It also runs
 * three OrderRepo requests, each started by an execute method and delivered through switchMap on
 * its lv LiveData while that value is observed. The order and reservation requests each store
 * their id before setting a trigger, and the rating packs all its fields into one RatingRequest.
 */
package com.alrovik.ui.track_order

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderDetail
import com.alrovik.data.model.Reservation
import com.alrovik.data.network.repo.OrderRepo
import com.alrovik.data.network.repo.RatingRequest
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class TrackOrderViewModel @Inject constructor(private val orderRepo: OrderRepo) : BaseViewModel<TrackOrderNavigator>() {

    fun addReviewClick() = navigator?.addReviewClick()

    fun backHomeClick() = navigator?.backHomeClick()

    // the order
    private val _orderId = MutableLiveData<String>()
    private val _tagFetchOrder = MutableLiveData<Boolean>()

    fun executeFetchOrder(orderId: String) {
        // The id is set first because the switchMap lambda reads it with !! once the trigger
        // changes.
        _orderId.value = orderId
        _tagFetchOrder.value = true
    }

    val lvFetchOrders: LiveData<Resource<OrderDetail>> =
        _tagFetchOrder.switchMap { orderRepo.callOrderDetails(_orderId.value!!) }

    // the reservation
    private val _reservationId = MutableLiveData<String>()
    private val _tagFetchReservation = MutableLiveData<Boolean>()

    fun executeFetchReservation(reservationId: String) {
        _reservationId.value = reservationId
        _tagFetchReservation.value = true
    }

    val lvFetchReservation: LiveData<Resource<Reservation>> =
        _tagFetchReservation.switchMap { orderRepo.callFetchReservation(_reservationId.value!!) }

    // rating
    private val _rating = MutableLiveData<RatingRequest>()

    fun executeSendRatings(
        orderId: String, restaurantId: String, userId: String, isDineIn: String,
        rating: Int, review: String, images: String
    ) {
        // Fields go into RatingRequest in this positional order, and each call sends a new
        // request, even with identical values.
        _rating.value = RatingRequest(orderId, restaurantId, userId, isDineIn, rating, review, images)
    }

    val lvSendRatings: LiveData<Resource<MessageResponse>> = _rating.switchMap { orderRepo.callSendRatings(it) }
}
