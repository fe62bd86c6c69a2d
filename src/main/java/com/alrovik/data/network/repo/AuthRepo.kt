/*
 * Wraps the account endpoints of ApiService in BaseRepo.call, so each method hands back LiveData
 * that starts at Loading and later holds Success or DataError. Only callSendOtp reshapes its
 * answer; the others pass the service's response type straight through.
 */
package com.alrovik.data.network.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.network.ApiService
import org.json.JSONObject
import javax.inject.Inject

/** Sign-in, the user's server cart, one-time codes and profile updates. */
class AuthRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callUserSignIn(email: String, password: String, fcmToken: String) = call(apiService.login(email, password, fcmToken))

    fun callSocialSignIn(firstName: String?, lastName: String?, email: String?, fcmToken: String, socialId: String?) =
        call(apiService.socialLogin(firstName, lastName, email, fcmToken, socialId))

    /**
     * The cart is fetched per restaurant.
     */
    fun callGetCartItems(restaurantId: String) = call(apiService.getUserCart(restaurantId))

    /** The screens read this answer as an org.json object. */
    fun callSendOtp(): LiveData<Resource<JSONObject>> = call(apiService.sendOtp()).map {
        // map runs on every Resource that call emits, so the Loading that call sets first and the
        // final answer are both translated.
        when (it.status) {
            // The body is printed with toString() and parsed again into a JSONObject.
            Status.SUCCESS -> Resource.Success(JSONObject(it.data.toString()))
            // Loading carries no data, so a fresh one is emitted; any other status becomes
            // DataError with the same message.
            Status.LOADING -> Resource.Loading()
            else -> Resource.DataError(it.message)
        }
    }

    fun callVerifyOtp(customerId: String, type: String, otp: String) = call(apiService.verifyOtp(customerId, type, otp))

    fun callForgotPassword(email: String) = call(apiService.forgotPassword(email))

    fun callVerifyEmailOtp(id: String, type: String, otp: String) = call(apiService.verifyEmailOtp(id, type, otp))

    fun callUpdateProfile(id: String, firstName: String, lastName: String, username: String, phoneNumber: String, isSubscribed: String) =
        call(apiService.updateProfile(id, firstName, lastName, username, phoneNumber, isSubscribed))
}
