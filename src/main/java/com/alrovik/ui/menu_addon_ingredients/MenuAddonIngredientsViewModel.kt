/*
 * Relays the sheet's back, plus, minus and add clicks to the navigator that getViewModel sets;
 * with none set, each click is dropped.
 */
package com.alrovik.ui.menu_addon_ingredients

import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MenuAddonIngredientsViewModel @Inject constructor() : BaseViewModel<MenuAddonIngredientsNavigator>() {
    fun ivBackClick() = navigator?.ivBackClick()
    fun ivPlusClick() = navigator?.ivPlusClick()
    fun ivMinusClick() = navigator?.ivMinusClick()
    fun btnAddClick() = navigator?.btnAddClick()
}
