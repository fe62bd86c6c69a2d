/*
 * Backs the home screen. Five request streams (restaurant detail, category menu, offers, last
 * order, postcode search) each turn an execute call into a HomeRepo request through switchMap, and
 * thirteen layout click methods forward to HomeNavigator. Each execute replaces its stream's
 * previous request, whose LiveData switchMap then stops following. The menu and last-order streams
 * wrap results in Event, while the other three deliver the Resource directly, so an observer
 * attaching later receives the latest one again.
 */
package com.alrovik.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.MenuItemNew
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.Postcode
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class HomeViewModel @Inject constructor(private val homeRepo: HomeRepo) : BaseViewModel<HomeNavigator>() {

    // restaurant details
    private val _restaurantDetail = MutableLiveData<Pair<String, String>>()

    /**
     * Uses setValue, like every execute method here except executeLastOrderDetail, so call it on
     * the main thread.
     */
    fun executeRestaurantDetail(restaurantId: String, postcode: String) {
        _restaurantDetail.value = Pair(restaurantId, postcode)
    }

    val lvGetRestaurantDetail: LiveData<Resource<BusinessRestaurant>> =
        _restaurantDetail.switchMap { homeRepo.callRestaurantDetails(it.first, it.second) }

    // menu by category
    private val _restaurantMenu = MutableLiveData<Triple<String, String, String>>()

    /**
     * The Triple's order is type, restaurantId, status, and lvGetRestaurantMenu passes first,
     * second and third to callRestaurantMenu in that order.
     */
    fun executeRestaurantMenu(type: String, restaurantId: String, status: String) {
        _restaurantMenu.value = Triple(type, restaurantId, status)
    }

    val lvGetRestaurantMenu: LiveData<Event<Resource<ArrayList<MenuItemNew>>>> =
        _restaurantMenu.switchMap { homeRepo.callRestaurantMenu(it.first, it.second, it.third).map { r -> Event(r) } }

    // all offers
    private val _allOffers = MutableLiveData<String>()

    fun executeGetAllOffer(restaurantId: String) {
        _allOffers.value = restaurantId
    }

    val lvGetAllOffer: LiveData<Resource<AllOffers>> = _allOffers.switchMap { homeRepo.callAllOffers(it) }

    // last order
    private val _lastOrder = MutableLiveData<Triple<String, String, String>>()

    fun executeLastOrderDetail(type: String, restaurantId: String, userId: String) {
        // postValue lets this run off the main thread. The Triple arrives later, and of several
        // calls made before the main thread runs, only the last is delivered.
        _lastOrder.postValue(Triple(type, restaurantId, userId))
    }

    val lvGetLastOrder: LiveData<Event<Resource<List<OrderHistory>>>> =
        _lastOrder.switchMap { homeRepo.callLastOrder(it.first, it.second, it.third).map { r -> Event(r) } }

    // postcode search
    private val _postcode = MutableLiveData<String>()

    /**
     * Setting the same postcode twice still re-runs callSearchPostcode, since LiveData dispatches
     * every setValue.
     */
    fun executePostcodeSearch(postcode: String) {
        _postcode.value = postcode
    }

    val lvGetPostcode: LiveData<Resource<Postcode>> = _postcode.switchMap { homeRepo.callSearchPostcode(it) }

    // layout clicks
    fun ivSearchPostcode() = navigator?.ivSearchPostcode()
    fun ivCloseSearchMenu() = navigator?.ivCloseSearchMenu()
    fun reservationClick() = navigator?.reservationClick()
    fun llDineinClick() = navigator?.llDineinClick()
    fun ivCloseSearchPostcode() = navigator?.ivCloseSearchPostcode()
    fun profileClick() = navigator?.profileClick()
    fun locationChange() = navigator?.locationChange()
    fun ivBackArrowClick() = navigator?.ivBackArrowClick()
    fun ivCurrentLocationClick() = navigator?.ivCurrentLocationClick()
    fun checkoutClick() = navigator?.checkoutClick()
    fun shareApp() = navigator?.shareApp()
    fun ivReservationClick() = navigator?.ivReservationClick()
    fun miniSnippetClick() = navigator?.miniSnippetClick()
}
