/*
 * Loads and applies vouchers through CartRepo. Each execute method stores its inputs in one
 * LiveData, and the matching lv value makes the repository call through switchMap while observed.
 * Requests with several string arguments carry them as a list, and the lambda takes them back out
 * by position.
 */
package com.alrovik.ui.voucher_list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.DineInVoucherList
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.network.repo.CartRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class VoucherListViewModel @Inject constructor(private val cartRepo: CartRepo) : BaseViewModel<VoucherListNavigator>() {

    fun applyPromoCode() = navigator?.applyPromoCode()

    /**
     * Holds the restaurant id; each new id starts a new offers request.
     */
    private val _getAllOffer = MutableLiveData<String>()
    fun executeGetAllOffer(restaurantId: String) {
        _getAllOffer.value = restaurantId
    }
    val lvGetVouchers: LiveData<Resource<AllOffers>> = _getAllOffer.switchMap { cartRepo.callVouchers(it) }

    private val _dineInVouchers = MutableLiveData<List<String>>()
    /**
     * The list order must match the indexes read below: eposCustomerId becomes it[0] and
     * businessId becomes it[5].
     */
    fun executeDineInVoucherList(eposCustomerId: String, status: String, orderType: String, startDate: String, endDate: String, businessId: String) {
        _dineInVouchers.value = listOf(eposCustomerId, status, orderType, startDate, endDate, businessId)
    }
    val lvGetDineInVouchers: LiveData<Resource<DineInVoucherList>> =
        _dineInVouchers.switchMap { cartRepo.callDineInVouchers(it[0], it[1], it[2], it[3], it[4], it[5]) }

    private val _applyVoucherCode = MutableLiveData<List<String>>()
    /**
     * For example, ("SAVE10", "7", …) reaches callApplyVoucherCode as code "SAVE10" and
     * restaurantId "7", followed by orderType and orderDate.
     */
    fun executeApplyVoucherCode(code: String, restaurantId: String, orderType: String, orderDate: String) {
        _applyVoucherCode.value = listOf(code, restaurantId, orderType, orderDate)
    }
    val lvApplyVoucherCode: LiveData<Resource<RestaurantVoucher>> =
        _applyVoucherCode.switchMap { cartRepo.callApplyVoucherCode(it[0], it[1], it[2], it[3]) }
}
