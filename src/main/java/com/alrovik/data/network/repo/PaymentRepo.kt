package com.alrovik.data.network.repo

import androidx.lifecycle.map
import com.alrovik.data.network.ApiService
import com.alrovik.utils.Event
import javax.inject.Inject

/**
 * Payment calls. Some answers are wrapped in Event so an observer acts on each only once.
 */
class PaymentRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /** A payment intent for a table booking (order_id stays empty). */
    fun callCreatePaymentIntent(
        restaurant_id: String, customer_id: String, stripe_token_id: String, stripe_customer_id: String,
        service_type: String, amount: String, order_id: String, booking_id: String
    ) = call(
        apiService.createBookingPaymentIntent(
            restaurant_id, customer_id, stripe_token_id, stripe_customer_id, service_type, amount, order_id, booking_id
        )
    ).map { Event(it) }

    /** The user's saved cards, each answer handled once (SelectCard). */
    fun callGetCards(userId: String, flag: String) = call(apiService.getSavedCards(userId, flag)).map { Event(it) }

    /**
     * Fields go through as given. The map cannot hold nulls.
     */
    fun callCreateOrder(fields: Map<String, String>) = call(apiService.createOrder(fields))

    /** A payment intent for a placed order's total (the server takes the amount from the order). */
    fun callCreateOrderPaymentIntent(orderId: String, stripeTokenId: String, stripeCustomerId: String) =
        call(apiService.createOrderPaymentIntent(orderId, stripeTokenId, stripeCustomerId))

    /**
     * Sends the transaction id together with the order id.
     */
    fun callMarkOrderPaid(orderId: String, transactionId: String) = call(apiService.markOrderPaid(orderId, transactionId))
}
