/*
 * Forwards the layout's refresh click to the navigator; without one set, nothing happens.
 */
package com.alrovik.ui.maintenance

import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MaintenanceViewModel @Inject constructor() : BaseViewModel<MaintenanceNavigator>() {
    fun btnRefresh() = navigator?.btnRefresh()
}
