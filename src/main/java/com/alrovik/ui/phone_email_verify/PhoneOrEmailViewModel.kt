/*
 * Drives the verification flow: sending a code, checking a phone or e-mail code, saving a changed
 * phone number, and the forgot-password code. Each execute method stores its arguments in private
 * LiveData fields and then sets a Boolean tag, and the matching lv property switchMaps on that tag
 * and returns the repository's LiveData. The stored fields are read only when the lambda runs,
 * which happens when the tag is set while observed or when an observer first attaches. _id, _type
 * and _otp are shared by several calls, so the latest execute call decides what the next lambda
 * run reads.
 */
package com.alrovik.ui.phone_email_verify

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OtpResponse
import com.alrovik.data.model.UserDetails
import com.alrovik.data.network.repo.AuthRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import org.json.JSONObject
import javax.inject.Inject

/** Shared by the verification screen and the verification bottom sheet. */
@HiltViewModel
class PhoneOrEmailViewModel @Inject constructor(private val authRepo: AuthRepo) : BaseViewModel<PhoneOrEmailNavigator>() {

    // a code sent to the signed-in user
    private val _tagSendOtp = MutableLiveData<Boolean>()

    /**
     * Setting the tag to true again still dispatches, so each call re-runs the switchMap lambda
     * and callSendOtp while lvSendOtp is observed.
     */
    fun executeSendOtp() {
        _tagSendOtp.value = true
    }

    val lvSendOtp: LiveData<Resource<JSONObject>> = _tagSendOtp.switchMap { authRepo.callSendOtp() }

    // profile update (a changed phone number)
    private val _id = MutableLiveData<String>()
    private val _firstName = MutableLiveData<String>()
    private val _lastName = MutableLiveData<String>()
    private val _username = MutableLiveData<String>()
    private val _phoneNumber = MutableLiveData<String>()
    private val _isSubscribed = MutableLiveData<String>()
    private val _tagUpdateProfile = MutableLiveData<Boolean>()

    /**
     * The tag is set last because setting it can run the lambda at once, and that lambda reads all
     * six fields with !!; an unset field would throw.
     */
    fun executeUpdateProfile(id: String, firstName: String, lastName: String, username: String, phoneNumber: String, isSubscribed: String) {
        _id.value = id
        _firstName.value = firstName
        _lastName.value = lastName
        _username.value = username
        _phoneNumber.value = phoneNumber
        _isSubscribed.value = isSubscribed
        _tagUpdateProfile.value = true
    }

    /**
     * Each result is wrapped in Event, unlike lvSendOtp, lvVerifyOtp and the OTP-response
     * properties, which emit the bare Resource.
     */
    val lvUpdateProfile: LiveData<Event<Resource<UserDetails>>> = _tagUpdateProfile.switchMap {
        authRepo.callUpdateProfile(
            _id.value!!, _firstName.value!!, _lastName.value!!, _username.value!!, _phoneNumber.value!!, _isSubscribed.value!!
        ).map { Event(it) }
    }

    // checking a code
    private val _type = MutableLiveData<String>()
    private val _otp = MutableLiveData<String>()
    private val _tagVerifyOtp = MutableLiveData<Boolean>()

    fun executeVerifyOtp(customerId: String, type: String, otp: String) {
        // Writes the same _id that executeUpdateProfile and executeVerifyEmailOtp use, so
        // whichever of them ran last supplies the id.
        _id.value = customerId
        _type.value = type
        _otp.value = otp
        _tagVerifyOtp.value = true
    }

    val lvVerifyOtp: LiveData<Resource<MessageResponse>> =
        _tagVerifyOtp.switchMap { authRepo.callVerifyOtp(_id.value!!, _type.value!!, _otp.value!!) }

    // forgot password: a code to the account's e-mail
    private val _email = MutableLiveData<String>()
    private val _tagForgotPassword = MutableLiveData<Boolean>()

    fun executeForgetPassword(email: String) {
        _email.value = email
        _tagForgotPassword.value = true
    }

    /**
     * _email is set before the tag in executeForgetPassword, so the !! holds whenever the tag has
     * fired.
     */
    val lvForgotPassword: LiveData<Resource<OtpResponse>> = _tagForgotPassword.switchMap { authRepo.callForgotPassword(_email.value!!) }

    private val _tagVerifyEmailOtp = MutableLiveData<Boolean>()

    /**
     * Stores the same fields as executeVerifyOtp but triggers callVerifyEmailOtp, whose result is
     * an OtpResponse rather than a MessageResponse.
     */
    fun executeVerifyEmailOtp(id: String, type: String, otp: String) {
        _id.value = id
        _type.value = type
        _otp.value = otp
        _tagVerifyEmailOtp.value = true
    }

    val lvVerifyEmailOtp: LiveData<Resource<OtpResponse>> =
        _tagVerifyEmailOtp.switchMap { authRepo.callVerifyEmailOtp(_id.value!!, _type.value!!, _otp.value!!) }

    // the layout's clicks
    fun skipClick() = navigator?.skipClick()
    /**
     * This and the other click methods forward through a safe call, so with no navigator set they
     * do nothing and return null.
     */
    fun btnVerifyClick() = navigator?.btnVerifyClick()
    fun tvResendClick() = navigator?.tvResendClick()
    fun btnSendOtpClick() = navigator?.btnSendOtpClick()
}
