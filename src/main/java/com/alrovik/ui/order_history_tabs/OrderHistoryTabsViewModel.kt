/*
 * Serves the order-history lists: previous and upcoming orders, an order's items for a reorder,
 * ratings and dine-in history. Each execute method packs its arguments into one MutableLiveData
 * value, a List of strings or a RatingRequest. The matching lv property switchMaps that value to
 * an OrderRepo or DineInRepo call. Every result except lvGetCartItems is wrapped per emission in
 * Event.
 */
package com.alrovik.ui.order_history_tabs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.DineInHistoryResponse
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderHistoryResponce
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.data.network.repo.OrderRepo
import com.alrovik.data.network.repo.RatingRequest
import com.alrovik.ui.dinein_scan.DineInSettingsViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class OrderHistoryTabsViewModel @Inject constructor(private val orderRepo: OrderRepo, private val dineInRepo: DineInRepo) : DineInSettingsViewModel<OrderHistoryNavigator>(dineInRepo) {

    // previous orders: user, restaurant, type, per page, page
    private val _previousOrders = MutableLiveData<List<String>>()

    fun executeGetPreviousOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) {
        // Positional: the switchMap reads it[0] to it[4] as user, restaurant, type, per page and
        // page, so the list order must match the call's parameters.
        _previousOrders.value = listOf(userId, restaurantId, type, perPage, page)
    }

    /**
     * A new request drops the earlier request's LiveData, so only the latest call's results
     * arrive; previous and upcoming use separate sources and do not cancel each other.
     */
    val lvGetPreviousOrders: LiveData<Event<Resource<OrderHistoryResponce>>> = _previousOrders.switchMap {
        // Each Resource the repository emits becomes a new Event.
        orderRepo.callPreviousOrders(it[0], it[1], it[2], it[3], it[4]).map { resource -> Event(resource) }
    }

    // upcoming orders: the same arguments
    private val _upcomingOrders = MutableLiveData<List<String>>()

    fun executeGetUpcomingOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) {
        _upcomingOrders.value = listOf(userId, restaurantId, type, perPage, page)
    }

    val lvGetUpcomingOrders: LiveData<Event<Resource<OrderHistoryResponce>>> = _upcomingOrders.switchMap {
        orderRepo.callUpcomingOrders(it[0], it[1], it[2], it[3], it[4]).map { resource -> Event(resource) }
    }

    // an order's items, for a reorder
    private val _cartItemsOrderId = MutableLiveData<String>()

    fun executeGetCartItems(orderId: String) {
        _cartItemsOrderId.value = orderId
    }

    val lvGetCartItems: LiveData<Resource<List<FetchCartItems>>> =
        _cartItemsOrderId.switchMap { orderRepo.callOrderItems(it) }

    // rating
    private val _rating = MutableLiveData<RatingRequest>()

    fun executeSendRatings(
        orderId: String, restaurantId: String, userId: String, driverRating: String,
        rating: Int, review: String, images: String
    ) {
        _rating.value = RatingRequest(orderId, restaurantId, userId, driverRating, rating, review, images)
    }

    val lvSendRatings: LiveData<Event<Resource<MessageResponse>>> =
        _rating.switchMap { orderRepo.callSendRatings(it).map { resource -> Event(resource) } }

    // dine-in history: user, the user's EPOS customer id, business
    private val _dineInHistory = MutableLiveData<List<String>>()

    fun executeDineInHistory(userId: String, eposCustomerId: String, businessId: String) {
        _dineInHistory.value = listOf(userId, eposCustomerId, businessId)
    }

    /**
     * Sent through the same DineInRepo that is passed to the DineInSettingsViewModel base.
     */
    val lvGetDineInHistory: LiveData<Event<Resource<DineInHistoryResponse>>> = _dineInHistory.switchMap {
        dineInRepo.callDineInHistory(it[0], it[1], it[2]).map { resource -> Event(resource) }
    }
}
