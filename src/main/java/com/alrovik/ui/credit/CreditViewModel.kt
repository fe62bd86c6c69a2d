/*
 * Runs the credit screen's five wallet and card calls. Each execute method saves its arguments in
 * a private list, then sets a Boolean trigger. The matching lv switchMaps on that trigger, reads
 * the list by position and calls CreditRepo. Triggers are set with setValue, so execute methods
 * must be called on the main thread.
 */
package com.alrovik.ui.credit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.PaymentIntentResponce
import com.alrovik.data.model.SavedCard
import com.alrovik.data.model.UserDetails
import com.alrovik.data.model.WalletHistory
import com.alrovik.data.network.repo.CreditRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class CreditViewModel @Inject constructor(private val creditRepo: CreditRepo) : BaseViewModel<CreditNavigator>() {

    /**
     * These are plain fields, not LiveData. The switchMap reads whatever list was stored last at
     * the moment the trigger value is dispatched. They start empty, but a trigger only fires after
     * its execute method has filled the list.
     */
    private var historyArgs = emptyList<String>()
    private var cardArgs = emptyList<String>()
    private var intentArgs = emptyList<String>()
    private var fundArgs = emptyList<String>()

    // wallet history
    private val _tagGetWalletHistory = MutableLiveData<Boolean>()

    fun executeGetWalletHistory(userId: String, restaurantId: String, flag: String) {
        historyArgs = listOf(userId, restaurantId, flag)
        _tagGetWalletHistory.value = true
    }

    /**
     * Positions follow executeGetWalletHistory: 0 user id, 1 restaurant id, 2 flag.
     */
    val lvGetWalletHistory: LiveData<Resource<List<WalletHistory>>> = _tagGetWalletHistory.switchMap {
        creditRepo.callWalletHistory(historyArgs[0], historyArgs[1], historyArgs[2])
    }

    // saved cards
    private val _tagGetCards = MutableLiveData<Boolean>()

    fun executeGetCards(userId: String, flag: String) {
        cardArgs = listOf(userId, flag)
        _tagGetCards.value = true
    }

    /**
     * cardArgs[0] is the user id and cardArgs[1] is the flag, as stored by executeGetCards.
     */
    val lvGetCards: LiveData<Resource<List<SavedCard>>> = _tagGetCards.switchMap { creditRepo.callSavedCards(cardArgs[0], cardArgs[1]) }

    // signed-in user (balance)
    private val _tagGetUser = MutableLiveData<Boolean>()

    /**
     * Needs no arguments, so setting the trigger alone starts the user call.
     */
    fun executeGetUser() {
        _tagGetUser.value = true
    }

    val lvGetUserDetails: LiveData<Resource<UserDetails>> = _tagGetUser.switchMap { creditRepo.callUserDetails() }

    // payment intent for the amount
    private val _tagCreatePaymentIntent = MutableLiveData<Boolean>()

    fun executeCreatePaymentIntent(
        restaurantId: String, customerId: String, stripeTokenId: String, stripeCustomerId: String, serviceType: String, amount: String
    ) {
        // The six values are kept in parameter order, and lvCreatePaymentIntent passes them to the
        // repo by index in that same order.
        intentArgs = listOf(restaurantId, customerId, stripeTokenId, stripeCustomerId, serviceType, amount)
        _tagCreatePaymentIntent.value = true
    }

    val lvCreatePaymentIntent: LiveData<Resource<PaymentIntentResponce>> = _tagCreatePaymentIntent.switchMap {
        creditRepo.callCreatePaymentIntent(intentArgs[0], intentArgs[1], intentArgs[2], intentArgs[3], intentArgs[4], intentArgs[5])
    }

    // add the paid amount to the wallet
    private val _tagAddFund = MutableLiveData<Boolean>()

    fun executeAddFund(userId: String, restaurantId: String, description: String, type: String, transactionId: String, amount: String) {
        // Stored in parameter order. The transaction id and amount end up at positions 4 and 5 of
        // the callAddFund call.
        fundArgs = listOf(userId, restaurantId, description, type, transactionId, amount)
        _tagAddFund.value = true
    }

    val lvAddFund: LiveData<Resource<MessageResponse>> = _tagAddFund.switchMap {
        creditRepo.callAddFund(fundArgs[0], fundArgs[1], fundArgs[2], fundArgs[3], fundArgs[4], fundArgs[5])
    }
}
