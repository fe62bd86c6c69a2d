package com.alrovik.ui.order_history_tabs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.DineInHistoryResponse
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderHistoryResponce
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.TablesStatuses
import com.alrovik.data.model.UsersList
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.data.network.repo.OrderRepo
import com.alrovik.data.network.repo.RatingRequest
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class OrderHistoryTabsViewModel @Inject constructor(private val orderRepo: OrderRepo, private val dineInRepo: DineInRepo) : BaseViewModel<OrderHistoryNavigator>() {

    // previous orders: user, restaurant, type, per page, page
    private val _previousOrders = MutableLiveData<List<String>>()

    fun executeGetPreviousOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) {
        _previousOrders.value = listOf(userId, restaurantId, type, perPage, page)
    }

    val lvGetPreviousOrders: LiveData<Event<Resource<OrderHistoryResponce>>> = _previousOrders.switchMap {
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

    val lvGetDineInHistory: LiveData<Event<Resource<DineInHistoryResponse>>> = _dineInHistory.switchMap {
        dineInRepo.callDineInHistory(it[0], it[1], it[2]).map { resource -> Event(resource) }
    }

    // the dine-in settings chain: site settings, payment methods, table statuses, users
    private val _dineinSiteSettings = MutableLiveData<Pair<String, String>>()

    fun executeGetSiteSettings(active: String, businessId: String) {
        _dineinSiteSettings.value = active to businessId
    }

    val lvGetDineinSiteSettings: LiveData<Event<Resource<ArrayList<DineinSiteSettings>>>> = _dineinSiteSettings.switchMap {
        dineInRepo.callDineinSiteSettings(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _dineinPaymentMethods = MutableLiveData<Pair<String, String>>()

    fun executeGetPaymentMethods(active: String, businessId: String) {
        _dineinPaymentMethods.value = active to businessId
    }

    val lvGetDineinPaymentMethods: LiveData<Event<Resource<ArrayList<PaymentMethod>>>> = _dineinPaymentMethods.switchMap {
        dineInRepo.callDineinPaymentMethods(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _dineinTableStatus = MutableLiveData<Pair<String, String>>()

    fun executeGetTableStatus(active: String, businessId: String) {
        _dineinTableStatus.value = active to businessId
    }

    val lvGetDineinTableStatus: LiveData<Event<Resource<ArrayList<TablesStatuses>>>> = _dineinTableStatus.switchMap {
        dineInRepo.callDineinTableStatus(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _dineinUserMini = MutableLiveData<Pair<String, String>>()

    fun executeGetDineInUserMini(active: String, businessId: String) {
        _dineinUserMini.value = active to businessId
    }

    val lvGetDineinUserMiniList: LiveData<Event<Resource<ArrayList<UsersList>>>> = _dineinUserMini.switchMap {
        dineInRepo.callDineinUserMini(it.first, it.second).map { resource -> Event(resource) }
    }
}
