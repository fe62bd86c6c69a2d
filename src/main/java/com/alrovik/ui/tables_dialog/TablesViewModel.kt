/*
 * Loads a restaurant's dine-in tables: executeGetTables stores the business id, and lvGetTables
 * calls DineInRepo with it through switchMap while the value is observed.
 */
package com.alrovik.ui.tables_dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.Tables
import com.alrovik.data.network.repo.DineInRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class TablesViewModel @Inject constructor(private val dineInRepo: DineInRepo) : BaseViewModel<TablesNavigator>() {

    fun ivCloseClick() = navigator?.ivCloseClick()

    // the dine-in restaurant's tables with their statuses
    private val _tablesBusinessId = MutableLiveData<String>()

    fun executeGetTables(businessId: String) {
        _tablesBusinessId.value = businessId
    }

    /**
     * Each new id replaces the previous request's LiveData, so only the latest id's result reaches
     * the observer.
     */
    val lvGetTables: LiveData<Resource<ArrayList<Tables>>> = _tablesBusinessId.switchMap { dineInRepo.callDineinTables(it) }
}
