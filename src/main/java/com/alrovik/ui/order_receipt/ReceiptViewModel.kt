/*
 * Loads one order's receipt and sends its rating, each through OrderRepo. The order id sits in its
 * own holder and a Boolean tag starts the load; the rating is built into a RatingRequest that is
 * itself the switchMap source.
 */
package com.alrovik.ui.order_receipt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderDetail
import com.alrovik.data.network.repo.OrderRepo
import com.alrovik.data.network.repo.RatingRequest
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ReceiptViewModel @Inject constructor(private val orderRepo: OrderRepo) : BaseViewModel<OrderReceiptNavigator>() {

    fun addReviewClick() = navigator?.addReviewClick()

    // the order
    private val _orderId = MutableLiveData<String>()
    private val _tagGetOrderDetails = MutableLiveData<Boolean>()

    fun executeGetOrderDetails(orderId: String) {
        _orderId.value = orderId
        // Set after the id, which the lambda reads with !!; a repeat call reloads the same order
        // while observed.
        _tagGetOrderDetails.value = true
    }

    val lvGetOrderReceipt: LiveData<Resource<OrderDetail>> =
        _tagGetOrderDetails.switchMap { orderRepo.callOrderDetails(_orderId.value!!) }

    // rating
    private val _rating = MutableLiveData<RatingRequest>()

    fun executeSendRatings(
        orderId: String, restaurantId: String, userId: String, driverRating: String,
        rating: Int, review: String, images: String
    ) {
        _rating.value = RatingRequest(orderId, restaurantId, userId, driverRating, rating, review, images)
    }

    /**
     * Each Resource from callSendRatings becomes a new Event; every executeSendRatings sends
     * again, even with the same fields.
     */
    val lvSendRatings: LiveData<Event<Resource<MessageResponse>>> =
        _rating.switchMap { orderRepo.callSendRatings(it).map { resource -> Event(resource) } }
}
