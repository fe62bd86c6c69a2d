/*
 * Runs the login screen's server calls: e-mail sign-in, Google sign-in, the user's profile and the
 * server cart. Each execute method stores its inputs in private LiveData holders and then sets a
 * Boolean tag. The matching lv property switchMaps that tag to an AuthRepo or HomeRepo call that
 * reads the stored inputs.
 */
package com.alrovik.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.UserDetails
import com.alrovik.data.network.repo.AuthRepo
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class LoginViewModel @Inject constructor(private val authRepo: AuthRepo, private val homeRepo: HomeRepo) :
    BaseViewModel<LoginNavigator>() {

    /**
     * Shared by both sign-in flows; each execute method writes it before its own tag, so each call
     * reads the address it was given.
     */
    private val _email = MutableLiveData<String?>()
    private val _fcmToken = MutableLiveData<String>()

    // sign in with e-mail and password
    private val _password = MutableLiveData<String>()
    private val _tagUserSignIn = MutableLiveData<Boolean>()

    fun executeUserSingIn(email: String, password: String, fcmToken: String) {
        _email.value = email
        _password.value = password
        _fcmToken.value = fcmToken
        // Set last: if lvUserSignIN is observed, its lambda runs on this assignment and reads the
        // three values with !!, so setting the tag first would fail on the first call. Setting
        // true again repeats the request, since LiveData delivers every setValue; it must run on
        // the main thread.
        _tagUserSignIn.value = true
    }

    /**
     * The call is made only while this has an active observer; a newer tag drops the earlier
     * call's LiveData.
     */
    val lvUserSignIN: LiveData<Resource<UserDetails>> =
        _tagUserSignIn.switchMap { authRepo.callUserSignIn(_email.value!!, _password.value!!, _fcmToken.value!!) }

    // the signed-in user's profile
    private val _tagGetUserProfile = MutableLiveData<Boolean>()

    fun executeGetUSerProfile() {
        _tagGetUserProfile.value = true
    }

    val lvUserProfile: LiveData<Resource<UserDetails>> = _tagGetUserProfile.switchMap { homeRepo.callUserDetails() }

    // social sign-in (Google)
    private val _firstName = MutableLiveData<String?>()
    private val _lastName = MutableLiveData<String?>()
    private val _socialId = MutableLiveData<String?>()
    private val _tagSocialSignIn = MutableLiveData<Boolean>()

    /**
     * The names, e-mail and socialId may be null and reach callSocialSignIn as null; only fcmToken
     * is required.
     */
    fun executeSocialSignIn(firstName: String?, lastName: String?, email: String?, fcmToken: String, socialId: String?) {
        _firstName.value = firstName
        _lastName.value = lastName
        _email.value = email
        _fcmToken.value = fcmToken
        _socialId.value = socialId
        _tagSocialSignIn.value = true
    }

    val lvSocialSignin: LiveData<Resource<UserDetails>> = _tagSocialSignIn.switchMap {
        authRepo.callSocialSignIn(_firstName.value, _lastName.value, _email.value, _fcmToken.value!!, _socialId.value)
    }

    // the user's cart kept on the server
    private val _restaurantId = MutableLiveData<String>()
    private val _tagGetCartItems = MutableLiveData<Boolean>()

    fun executeGetCartItems(restaurantId: String) {
        _restaurantId.value = restaurantId
        _tagGetCartItems.value = true
    }

    val lvGetCartItems: LiveData<Resource<List<FetchCartItems>>> =
        _tagGetCartItems.switchMap { authRepo.callGetCartItems(_restaurantId.value!!) }

    // the layout's clicks
    fun onSignInClicked() = navigator?.onSignInClicked()
    fun onSkipTextClicked() = navigator?.onSkipTextClicked()
    fun onSignUpClicked() = navigator?.onSignUpClicked()
    fun onForgotPasswordClick() = navigator?.onForgotPasswordClick()
    fun onGoogleButtonClicked() = navigator?.onGoogleButtonClicked()
}
