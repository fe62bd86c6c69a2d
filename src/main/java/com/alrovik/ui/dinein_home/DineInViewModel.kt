/*
 * Drives the dine-in menu screen. Each execute method stores its arguments in a private
 * MutableLiveData, and the matching lv property switchMaps that value into a DineInRepo or
 * SettingsRepo call. A new execute call makes switchMap drop the previous call's LiveData, so only
 * the latest request's results reach observers. Five of the seven streams wrap each Resource in
 * Event; lvDeleteCartOnline and lvDineInUpdateOrder hand it over unwrapped. Every execute method
 * here uses setValue and so belongs on the main thread.
 */
package com.alrovik.ui.dinein_home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.DineInMenu
import com.alrovik.data.model.DineinCategories
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.data.network.repo.SettingsRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class DineInViewModel @Inject constructor(private val dineInRepo: DineInRepo, private val settingsRepo: SettingsRepo) :
    BaseViewModel<DineInNavigator>() {

    /**
     * Each forwarder does nothing while navigator is null.
     */
    fun ivCloseSearchMenu() = navigator?.ivCloseSearchMenu()
    fun profileClick() = navigator?.profileClick()
    fun ivBackClick() = navigator?.ivBackClick()

    // the dine-in restaurant of the code: user, code, table number or "", business
    private val _restaurantDetails = MutableLiveData<List<String>>()

    fun executeGetRestaurantsDetails(userId: String, qrCode: String, tableNumber: String, businessId: String) {
        _restaurantDetails.value = listOf(userId, qrCode, tableNumber, businessId)
    }

    /**
     * it[0] to it[3] come in the order executeGetRestaurantsDetails listed them; reordering either
     * side sends values to the wrong repo parameters.
     */
    val lvGetDineinRestaurantsDetails: LiveData<Event<Resource<BusinessRestaurant>>> = _restaurantDetails.switchMap {
        dineInRepo.callDineinRestaurantDetails(it[0], it[1], it[2], it[3]).map { resource -> Event(resource) }
    }

    // categories (the three flags are passed through as the screen gives them)
    private val _category = MutableLiveData<List<String>>()

    /**
     * Stores active, parent, dinein and businessId in that order, and lvGetDineinCategory unpacks
     * them by index.
     */
    fun executeGetCategory(active: String, parent: String, dinein: String, businessId: String) {
        _category.value = listOf(active, parent, dinein, businessId)
    }

    val lvGetDineinCategory: LiveData<Event<Resource<ArrayList<DineinCategories>>>> = _category.switchMap {
        dineInRepo.callDineinCategories(it[0], it[1], it[2], it[3]).map { resource -> Event(resource) }
    }

    // the menu: of one category (lvGetDineinMenus), or all of it when the category is "" (lvGetDineinAllMenus)
    private val _menu = MutableLiveData<List<String>>()
    private val _allMenu = MutableLiveData<List<String>>()

    /**
     * An empty categoryId routes the request to _allMenu and a non-empty one to _menu, so ""
     * updates lvGetDineinAllMenus while "7" updates lvGetDineinMenus. Both reach the same repo
     * call with the same four values, but the separate LiveData keep the full-menu result and a
     * category result from replacing each other.
     */
    fun executeGetDineinMenu(categoryId: String, paginate: String, dinein: String, businessId: String) {
        (if (categoryId.isEmpty()) _allMenu else _menu).value = listOf(categoryId, paginate, dinein, businessId)
    }

    val lvGetDineinMenus: LiveData<Event<Resource<ArrayList<DineInMenu>>>> = _menu.switchMap {
        dineInRepo.callDineinMenus(it[0], it[1], it[2], it[3]).map { resource -> Event(resource) }
    }

    /**
     * Identical to lvGetDineinMenus apart from its source, so either can be observed on its own.
     */
    val lvGetDineinAllMenus: LiveData<Event<Resource<ArrayList<DineInMenu>>>> = _allMenu.switchMap {
        dineInRepo.callDineinMenus(it[0], it[1], it[2], it[3]).map { resource -> Event(resource) }
    }

    // the user's online (delivery) cart is emptied
    private val _tagDeleteCartOnline = MutableLiveData<Boolean>()

    /**
     * The flag is always true, yet LiveData dispatches every setValue, so each call runs
     * settingsRepo.callDeleteCartOnline again.
     */
    fun executeDeleteCartOnline() {
        _tagDeleteCartOnline.value = true
    }

    /**
     * The Resource is delivered without Event, and LiveData hands its latest value to any observer
     * that attaches later.
     */
    val lvDeleteCartOnline: LiveData<Resource<MessageResponse>> = _tagDeleteCartOnline.switchMap { settingsRepo.callDeleteCartOnline() }

    // the created order, polled
    private val _createdOrder = MutableLiveData<Pair<String, String>>()

    /**
     * Repeating the same ids still re-runs callDineInCreatedOrder, because LiveData dispatches
     * every setValue.
     */
    fun executeDineInCreatedOrder(orderId: String, businessId: String) {
        _createdOrder.value = orderId to businessId
    }

    val lvDineInCreatedOrder: LiveData<Event<Resource<CreatedOrder>>> = _createdOrder.switchMap {
        dineInRepo.callDineInCreatedOrder(it.first, it.second).map { resource -> Event(resource) }
    }

    // the order's lines replaced by the local cart ("epos/orders/{id}")
    private val _updateOrder = MutableLiveData<Triple<String, HashMap<String, String?>, String>>()

    /**
     * Takes a HashMap into the same callSaveDineInOrder that DineInCartViewModel uses, but its
     * result is not wrapped in Event.
     */
    fun executeUpdateOrder(path: String, body: HashMap<String, String?>, businessId: String) {
        _updateOrder.value = Triple(path, body, businessId)
    }

    val lvDineInUpdateOrder: LiveData<Resource<CreatedOrder>> = _updateOrder.switchMap {
        dineInRepo.callSaveDineInOrder(it.first, it.second, it.third)
    }
}
