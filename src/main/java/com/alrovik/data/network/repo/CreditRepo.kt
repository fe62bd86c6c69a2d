/*
 * Forwards the wallet, saved card and Stripe payment intent calls to ApiService, each through
 * BaseRepo.call.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

class CreditRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callUserDetails() = call(apiService.getUser())

    fun callWalletHistory(userId: String, restaurantId: String, flag: String) =
        call(apiService.getWalletHistory(userId, restaurantId, flag))

    fun callSavedCards(userId: String, flag: String) = call(apiService.getSavedCards(userId, flag))

    /**
     * Takes the Stripe token and customer ids along with the service type and amount.
     */
    fun callCreatePaymentIntent(
        restaurantId: String, customerId: String, stripeTokenId: String, stripeCustomerId: String, serviceType: String, amount: String
    ) = call(apiService.createPaymentIntent(restaurantId, customerId, stripeTokenId, stripeCustomerId, serviceType, amount))

    /**
     * Credits the wallet, recording the transaction id and type.
     */
    fun callAddFund(userId: String, restaurantId: String, description: String, type: String, transactionId: String, amount: String) =
        call(apiService.addFund(userId, restaurantId, description, type, transactionId, amount))
}
