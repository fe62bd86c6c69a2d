/*
 * Holds the cart screen's order save: executeSaveOrder stores the request, and lvSaveOrder turns
 * each new request into one DineInRepo call whose results are wrapped in Event.
 */
package com.alrovik.ui.dinein_cart

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class DineInCartViewModel @Inject constructor(private val dineInRepo: DineInRepo) : BaseViewModel<DineInCartNavigator>() {

    fun ivBackClick() = navigator?.ivBackClick()
    fun btnPlaceOrderClick() = navigator?.btnPlaceOrderClick()

    // place ("epos/orders") or update ("epos/orders/{id}") the dine-in order
    private val _saveOrder = MutableLiveData<Triple<String, Map<String, String?>, String>>()

    /**
     * Uses setValue, so call it on the main thread; a later call makes switchMap stop following
     * the earlier call's LiveData.
     */
    fun executeSaveOrder(path: String, body: Map<String, String?>, businessId: String) {
        _saveOrder.value = Triple(path, body, businessId)
    }

    /**
     * Nothing is requested until this LiveData has an active observer; a request stored earlier is
     * picked up when one attaches.
     */
    val lvSaveOrder: LiveData<Event<Resource<CreatedOrder>>> = _saveOrder.switchMap {
        dineInRepo.callSaveDineInOrder(it.first, it.second, it.third).map { resource -> Event(resource) }
    }
}
