/*
 * Forwards the update screen's text tap to a WelcomeNavigator's onTextClicked; it starts no
 * requests.
 */
package com.alrovik.ui.update_app

import com.alrovik.ui.base.BaseViewModel
import com.alrovik.ui.welcome.WelcomeNavigator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class UpdateAppViewModel @Inject constructor() : BaseViewModel<WelcomeNavigator>() {
    fun onTextClicked() = navigator?.onTextClicked()
}
