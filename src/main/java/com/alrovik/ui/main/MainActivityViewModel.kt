/*
 * Sends a user's FCM token to the server through HomeRepo: executeUpdateToken stores the user id
 * and token, then sets a tag that lvUpdateFCMToken switchMaps to the call.
 */
package com.alrovik.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.network.repo.HomeRepo
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import javax.inject.Inject

@HiltViewModel
class MainActivityViewModel @Inject constructor(private val homeRepo: HomeRepo) : ViewModel() {

    private val _tagUpdateToken = MutableLiveData<Boolean>()
    private val _userId = MutableLiveData<String>()
    private val _token = MutableLiveData<String>()

    fun executeUpdateToken(userId: String, token: String) {
        _userId.value = userId
        _token.value = token
        // Set after the two values, which the lambda reads with !!; each call, even with the same
        // arguments, sends the token again while observed.
        _tagUpdateToken.value = true
    }

    val lvUpdateFCMToken: LiveData<Resource<MessageResponse>> =
        _tagUpdateToken.switchMap { homeRepo.callUpdateFcmToken(_userId.value!!, _token.value!!) }
}
