/*
 * Each request keeps its arguments as the value of a private MutableLiveData. Most are lists of
 * strings read back by position; offer check uses a nullable map, and delete-all and rewards use a
 * Boolean. The shared answer helper turns each trigger into a repo call. The click methods forward
 * to the navigator and do nothing when none is set or it has been collected.
 */
package com.alrovik.ui.cart

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.network.repo.CartRepo
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The cart's calls. Each executeXxx stores its arguments as the trigger's value (posted, since the
 * cart calls some of them from worker threads); lvXxx answers each trigger once, as an Event.
 */
@HiltViewModel
class CartViewModel @Inject constructor(private val homeRepo: HomeRepo, private val cartRepo: CartRepo) :
    BaseViewModel<CartNavigator>() {

    /**
     * navigator comes from BaseViewModel's weak reference. When it is null, the safe call skips
     * the click and returns null.
     */
    fun llCustomPickupClick() = navigator?.llCustomPickupClick()
    fun llCustomDeliveryClick() = navigator?.llCustomDeliveryClick()
    fun selectAddress() = navigator?.selectAddress()
    fun selectDateClick() = navigator?.selectDateClick()
    fun placeOrderClick() = navigator?.placeOrderClick()
    fun ivCloseSplitClick() = navigator?.ivCloseSplitClick()
    fun btnApplyPromocode() = navigator?.btnApplyPromocode()
    fun voucherListClick() = navigator?.voucherListClick()
    fun editOrderClick() = navigator?.editOrderClick()
    fun selectProductsClick() = navigator?.selectProductsClick()

    /**
     * Each new value on the receiver replaces the previous repo LiveData through switchMap. Every
     * Resource that the repo emits for the current request is wrapped in a new Event.
     */
    private fun <A, T> MutableLiveData<A>.answer(request: (A) -> LiveData<Resource<T>>): LiveData<Event<Resource<T>>> =
        switchMap { request(it).map { resource -> Event(resource) } }

    private val _restaurantDetail = MutableLiveData<List<String>>()
    /**
     * postValue delivers later, on the main thread. Two posts made before that delivery merge, and
     * only the last arguments are requested.
     */
    fun executeRestaurantDetail(restaurantId: String, postcode: String) = _restaurantDetail.postValue(listOf(restaurantId, postcode))
    /**
     * Reads by position in the order executeRestaurantDetail built the list: it[0] is the
     * restaurant id and it[1] is the postcode.
     */
    val lvGetRestaurantDetail = _restaurantDetail.answer { homeRepo.callRestaurantDetails(it[0], it[1]) }

    private val _restaurantMenu = MutableLiveData<List<String>>()
    fun executeRestaurantMenu(status: String, restaurantId: String, type: String) =
        _restaurantMenu.postValue(listOf(status, restaurantId, type))
    /**
     * Positions follow executeRestaurantMenu: 0 status, 1 restaurant id, 2 type.
     */
    val lvGetRestaurantMenu = _restaurantMenu.answer { homeRepo.callRestaurantMenu(it[0], it[1], it[2]) }

    private val _timeSlots = MutableLiveData<List<String>>()
    fun executeTimeSlots(restaurantId: String, date: String) = _timeSlots.postValue(listOf(restaurantId, date))
    val lvGetTimeSlots = _timeSlots.answer { cartRepo.callTimeSlots(it[0], it[1]) }

    private val _checkoutList = MutableLiveData<List<String>>()
    fun executeGetCheckoutList(restaurantId: String, orderType: String, status: String) =
        _checkoutList.postValue(listOf(restaurantId, orderType, status))
    /**
     * Positions follow executeGetCheckoutList: 0 restaurant id, 1 order type, 2 status.
     */
    val lvGetCheckoutList = _checkoutList.answer { cartRepo.callCheckoutList(it[0], it[1], it[2]) }

    private val _updateCartOnline = MutableLiveData<List<String>>()
    fun executeUpdateCartOnline(customerId: String, carts: String) = _updateCartOnline.postValue(listOf(customerId, carts))
    val lvGetUpdateCartOnline = _updateCartOnline.answer { cartRepo.callUpdateCartOnline(it[0], it[1]) }

    private val _deleteAllCart = MutableLiveData<Boolean>()
    /**
     * The trigger is not filtered for equal values, so posting true again runs the lambda again.
     */
    fun executedeleteAllCart() = _deleteAllCart.postValue(true)
    val lvdeleteAllCart = _deleteAllCart.answer { cartRepo.callDeleteAllCart() }

    private val _offerCheck = MutableLiveData<HashMap<String, String>?>()
    /**
     * params may be null. It is posted and handed to callOfferCheck as it is.
     */
    fun executeOfferCheck(params: HashMap<String, String>?) = _offerCheck.postValue(params)
    val lvOfferCheck = _offerCheck.answer { cartRepo.callOfferCheck(it) }

    private val _rewards = MutableLiveData<Boolean>()
    fun executeGetRewards() = _rewards.postValue(true)
    val lvGetRewards = _rewards.answer { homeRepo.callRewardSettings() }

    private val _applyVoucherCode = MutableLiveData<List<String>>()
    /**
     * The list order is code, restaurant id, order type, order date, and lvApplyVoucherCode reads
     * it by the same positions.
     */
    fun executeApplyVoucherCode(code: String, restaurantId: String, orderType: String, orderDate: String) =
        _applyVoucherCode.postValue(listOf(code, restaurantId, orderType, orderDate))
    val lvApplyVoucherCode = _applyVoucherCode.answer { cartRepo.callApplyVoucherCode(it[0], it[1], it[2], it[3]) }
}
