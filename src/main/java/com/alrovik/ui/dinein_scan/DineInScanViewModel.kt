/*
 * Backs the scan screen. It inherits the four dine-in settings streams from
 * DineInSettingsViewModel, forwards five clicks to the navigator, and adds a restaurant-details
 * stream. The same DineInRepo instance is passed up to the base class and also kept here for that
 * stream.
 */
package com.alrovik.ui.dinein_scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class DineInScanViewModel @Inject constructor(private val dineInRepo: DineInRepo) : DineInSettingsViewModel<DineInScanNavigator>(dineInRepo) {

    fun btnSubmitCodeClick() = navigator?.btnSubmitCodeClick()
    fun ivBackClick() = navigator?.ivBackClick()
    fun ivIncreaseClick() = navigator?.ivIncreaseClick()
    fun ivDecreaseClick() = navigator?.ivDecreaseClick()
    fun btnConfirmClick() = navigator?.btnConfirmClick()

    // the restaurant of a code: user, code, table number or "", business.
    // postValue: the scanner's decode callback calls this from its worker thread.
    private val _restaurantDetails = MutableLiveData<List<String>>()

    /**
     * postValue sets the value on the main thread later; if two calls land before that runs, only
     * the last list reaches lvGetDineinRestaurantsDetails.
     */
    fun executeGetRestaurantsDetails(userId: String, restaurantCode: String, tableNumber: String, businessId: String) {
        _restaurantDetails.postValue(listOf(userId, restaurantCode, tableNumber, businessId))
    }

    val lvGetDineinRestaurantsDetails: LiveData<Event<Resource<BusinessRestaurant>>> = _restaurantDetails.switchMap {
        dineInRepo.callDineinRestaurantDetails(it[0], it[1], it[2], it[3]).map { resource -> Event(resource) }
    }
}
