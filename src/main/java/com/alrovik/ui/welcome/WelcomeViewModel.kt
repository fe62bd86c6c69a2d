/*
 * Forwards the welcome screen's text tap to its navigator, if one is set.
 */
package com.alrovik.ui.welcome

import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class WelcomeViewModel @Inject constructor() : BaseViewModel<WelcomeNavigator>() {
    fun onTextClicked() = navigator?.onTextClicked()
}
