/*
 * Base class for view models that need the dine-in settings requests; N is the navigator type
 * passed on to BaseViewModel. It holds four independent request and response pairs, each keyed on
 * an (active, businessId) Pair. Calling an execute method sets its private MutableLiveData, and
 * the matching lv property switchMaps that into one DineInRepo call wrapped in Event. The pairs
 * share no state here, so they may be called in any order, and none reaches the repo until its
 * execute method has run and its lv property is observed.
 */
package com.alrovik.ui.dinein_scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.TablesStatuses
import com.alrovik.data.model.UsersList
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event

/** The dine-in settings chain (site settings, payment methods, table statuses, users) of the screens that open dine-in. */
abstract class DineInSettingsViewModel<N>(private val dineInRepo: DineInRepo) : BaseViewModel<N>() {

    private val _siteSettings = MutableLiveData<Pair<String, String>>()

    /**
     * Uses setValue, so call from the main thread; a second call before the first result arrives
     * switches lvGetDineinSiteSettings to the new request.
     */
    fun executeGetSiteSettings(active: String, businessId: String) {
        _siteSettings.value = active to businessId
    }

    val lvGetDineinSiteSettings: LiveData<Event<Resource<ArrayList<DineinSiteSettings>>>> = _siteSettings.switchMap {
        dineInRepo.callDineinSiteSettings(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _paymentMethods = MutableLiveData<Pair<String, String>>()

    fun executeGetPaymentMethods(active: String, businessId: String) {
        _paymentMethods.value = active to businessId
    }

    val lvGetDineinPaymentMethods: LiveData<Event<Resource<ArrayList<PaymentMethod>>>> = _paymentMethods.switchMap {
        dineInRepo.callDineinPaymentMethods(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _tableStatus = MutableLiveData<Pair<String, String>>()

    fun executeGetTableStatus(active: String, businessId: String) {
        _tableStatus.value = active to businessId
    }

    val lvGetDineinTableStatus: LiveData<Event<Resource<ArrayList<TablesStatuses>>>> = _tableStatus.switchMap {
        dineInRepo.callDineinTableStatus(it.first, it.second).map { resource -> Event(resource) }
    }

    private val _userMini = MutableLiveData<Pair<String, String>>()

    fun executeGetDineInUserMini(active: String, businessId: String) {
        _userMini.value = active to businessId
    }

    val lvGetDineinUserMiniList: LiveData<Event<Resource<ArrayList<UsersList>>>> = _userMini.switchMap {
        dineInRepo.callDineinUserMini(it.first, it.second).map { resource -> Event(resource) }
    }
}
