/*
 * Fetches a page of the user's previous orders from OrderRepo and emits each result wrapped in
 * Event.
 */
package com.alrovik.ui.recent_orders

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.OrderHistoryResponce
import com.alrovik.data.network.repo.OrderRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class RecentOrdersViewModel @Inject constructor(private val orderRepo: OrderRepo) : BaseViewModel<RecentOrdersNavigator>() {

    /**
     * Holds the five arguments in call order, and the switchMap reads them back by index 0 to 4,
     * so both orders must stay the same. Each call sets a new list, which runs the lookup again
     * while lvGetPreviousOrders is observed.
     */
    private val _previousOrders = MutableLiveData<List<String>>()

    fun executeGetPreviousOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) {
        _previousOrders.value = listOf(userId, restaurantId, type, perPage, page)
    }

    val lvGetPreviousOrders: LiveData<Event<Resource<OrderHistoryResponce>>> = _previousOrders.switchMap {
        orderRepo.callPreviousOrders(it[0], it[1], it[2], it[3], it[4]).map { resource -> Event(resource) }
    }
}
