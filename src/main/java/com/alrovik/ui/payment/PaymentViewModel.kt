/*
 * Holds the payment screens' requests: saved cards, order creation, the order's payment intent and
 * marking it paid, each through PaymentRepo. Each execute method stores its arguments in a plain
 * field and then sets a Boolean tag; the matching lv property switchMaps that tag to a call that
 * reads the field.
 */
package com.alrovik.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.PaymentIntentResponce
import com.alrovik.data.model.PlacedOrder
import com.alrovik.data.model.SavedCard
import com.alrovik.data.network.repo.PaymentRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PaymentViewModel @Inject constructor(private val paymentRepo: PaymentRepo) : BaseViewModel<PaymentNavigator>() {

    fun placeOrderClick() = navigator?.placeOrderClick()
    fun ivCloseSplit() = navigator?.ivCloseSplit()

    // saved cards
    private var cardArgs = emptyList<String>()
    private val _tagGetCards = MutableLiveData<Boolean>()

    fun executeGetCards(userId: String, flag: String) {
        // Written before the tag: the lambda reads cardArgs[0] and [1] when the tag fires, and the
        // empty start value is never read because only this method sets the tag.
        cardArgs = listOf(userId, flag)
        _tagGetCards.value = true
    }

    /**
     * callGetCards already returns Event-wrapped results, unlike the other calls here.
     */
    val lvGetCards: LiveData<Event<Resource<List<SavedCard>>>> = _tagGetCards.switchMap { paymentRepo.callGetCards(cardArgs[0], cardArgs[1]) }

    // create the order
    private var orderFields = emptyMap<String, String>()
    private val _tagCreateOrder = MutableLiveData<Boolean>()

    fun executeCreateOrder(fields: Map<String, String>) {
        // The map is held as given and sent when the tag fires.
        orderFields = fields
        _tagCreateOrder.value = true
    }

    val lvCreateOrder: LiveData<Resource<PlacedOrder>> = _tagCreateOrder.switchMap { paymentRepo.callCreateOrder(orderFields) }

    // payment intent for the order
    private var intentArgs = emptyList<String>()
    private val _tagCreatePaymentIntent = MutableLiveData<Boolean>()

    fun executeCreatePaymentIntent(orderId: String, stripeTokenId: String, stripeCustomerId: String) {
        // Order: order id, Stripe token id, Stripe customer id, as callCreateOrderPaymentIntent
        // reads them by index.
        intentArgs = listOf(orderId, stripeTokenId, stripeCustomerId)
        _tagCreatePaymentIntent.value = true
    }

    val lvCreatePaymentIntent: LiveData<Resource<PaymentIntentResponce>> = _tagCreatePaymentIntent.switchMap {
        paymentRepo.callCreateOrderPaymentIntent(intentArgs[0], intentArgs[1], intentArgs[2])
    }

    // mark the order paid
    private var paidArgs = emptyList<String>()
    private val _tagOrderPaid = MutableLiveData<Boolean>()

    fun executeOrderPaid(orderId: String, transactionId: String) {
        paidArgs = listOf(orderId, transactionId)
        _tagOrderPaid.value = true
    }

    val lvOrderPaid: LiveData<Resource<PlacedOrder>> = _tagOrderPaid.switchMap { paymentRepo.callMarkOrderPaid(paidArgs[0], paidArgs[1]) }
}
