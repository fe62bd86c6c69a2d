/*
 * Loads one menu item's details through HomeRepo. The id itself is the switchMap source, so while
 * lvGetMenuItemDetail is observed each executeMenuItemDetail repeats the request, even for the
 * same id, and a newer id drops the earlier call's LiveData.
 */
package com.alrovik.ui.menu_detail_bottomsheet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.Menu
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MenuItemDetailViewModel @Inject constructor(private val homeRepo: HomeRepo) : BaseViewModel<MenuItemDetailNavigator>() {

    private val _menuId = MutableLiveData<String>()

    fun executeMenuItemDetail(menuId: String) {
        _menuId.value = menuId
    }

    val lvGetMenuItemDetail: LiveData<Resource<Menu>> = _menuId.switchMap { homeRepo.callMenuItemDetail(it) }
}
