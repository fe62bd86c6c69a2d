/*
 * Forwards the confirm click to the navigator; without one set, the click does nothing.
 */
package com.alrovik.ui.multiple_free_item

import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MultipleFreeItemsViewModel @Inject constructor() : BaseViewModel<MultipleFreeItemsNavigator>() {
    fun confirmClick() = navigator?.confirmClick()
}
