/*
 * Forwards the settings rows' clicks to the navigator and runs two server calls, one clearing the
 * user's cart on the server and one deleting the account. Each call starts when its Boolean tag is
 * set, and its lv property switchMaps on that tag.
 */
package com.alrovik.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.network.repo.SettingsRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SettingsViewModel @Inject constructor(private val settingsRepo: SettingsRepo) : BaseViewModel<SettingsNavigator>() {

    /**
     * With no navigator set, each safe call does nothing and returns null.
     */
    fun onNotificationClicked() = navigator?.onNotificationClicked()
    fun onHelpClick() = navigator?.onHelpClick()
    fun onAboutClick() = navigator?.onAboutClick()
    fun onFeedbackClick() = navigator?.onFeedbackClick()
    fun onLogoutClick() = navigator?.onLogoutClick()
    fun onDeleteClick() = navigator?.onDeleteClick()

    // the signed-in user's cart on the server
    private val _tagDeleteCartOnline = MutableLiveData<Boolean>()

    fun executeDeleteCartOnline() {
        _tagDeleteCartOnline.value = true
    }

    val lvDeleteCartOnline: LiveData<Resource<MessageResponse>> = _tagDeleteCartOnline.switchMap { settingsRepo.callDeleteCartOnline() }

    // the account
    private val _userId = MutableLiveData<String>()
    private val _tagDeleteAccount = MutableLiveData<Boolean>()

    /**
     * The id is stored before the tag because the lambda reads it with !! as soon as the tag
     * fires.
     */
    fun executeDeleteAccount(userId: String) {
        _userId.value = userId
        _tagDeleteAccount.value = true
    }

    val lvDeleteAccount: LiveData<Resource<MessageResponse>> = _tagDeleteAccount.switchMap { settingsRepo.callDeleteAccount(_userId.value!!) }
}
