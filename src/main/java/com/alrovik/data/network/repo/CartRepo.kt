/*
 * Forwards the cart, checkout and voucher calls to ApiService through BaseRepo.call.
 * callOfferCheck alone decides locally: for null params it returns LiveData already holding
 * DataError, so its observers never see Loading and no request is made.
 */
package com.alrovik.data.network.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.network.ApiService
import javax.inject.Inject

/** The cart's and the voucher list's server calls. */
class CartRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * The delivery or collection time slots of one restaurant on one date.
     */
    fun callTimeSlots(restaurantId: String, date: String) = call(apiService.getTimeSlots(restaurantId, date))

    fun callCheckoutList(restaurantId: String, orderType: String, status: String) =
        call(apiService.getCheckoutList(restaurantId, orderType, status))

    /**
     * The whole cart goes as one string.
     */
    fun callUpdateCartOnline(customerId: String, carts: String) = call(apiService.updateCartOnline(customerId, carts))

    fun callDeleteAllCart() = call(apiService.deleteAllCart())

    /** A cart whose check could not be put together (null) is answered with an error, not sent. */
    fun callOfferCheck(params: HashMap<String, String>?): LiveData<Resource<OfferCheckOrder>> =
        if (params == null) MutableLiveData(Resource.DataError("Could not check the offers of this basket"))
        else call(apiService.offerCheck(params))

    /**
     * A voucher code is checked against the restaurant, the order type and the order date.
     */
    fun callApplyVoucherCode(code: String, restaurantId: String, orderType: String, orderDate: String) =
        call(apiService.applyVoucherCode(code, restaurantId, orderType, orderDate))

    fun callVouchers(restaurantId: String) = call(apiService.getVouchers(restaurantId))

    /**
     * The dine-in vouchers are filtered by the EPOS customer, status, order type and a start and
     * end date.
     */
    fun callDineInVouchers(eposCustomerId: String, status: String, orderType: String, startDate: String, endDate: String, businessId: String) =
        call(apiService.getDineInVouchers(eposCustomerId, status, orderType, startDate, endDate, businessId))
}
