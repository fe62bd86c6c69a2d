/*
 * Builds the payment screen's navigation actions: one to SelectCard with the dine-in flag and
 * three payment-option strings, one to order tracking with the order id. Each action is a private
 * data class whose getArguments builds a fresh Bundle on every call; the companion functions are
 * the only way to create them.
 */
package com.alrovik.ui.payment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class PaymentDirections private constructor() {
    private data class ActionPaymentToSelectCard(
        val dineIn: Boolean, val walletPayment: String?, val dineinWalletPayment: String?, val restaurantPaymentMethods: String?
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_payment_to_select_card
        override fun getArguments(): Bundle = Bundle().apply {
            // Always false from this screen.
            putBoolean("from_credit", false)
            putBoolean("dineIn", dineIn)
            // Null strings go in as null.
            putString("wallet_payment", walletPayment)
            putString("dinein_wallet_payment", dineinWalletPayment)
            putString("restaurant_payment_methods", restaurantPaymentMethods)
        }
    }

    /**
     * Payment passes fromPayment true once the order is placed or paid.
     */
    private data class ActionPaymentToTrackOrder(val orderId: String, val fromPayment: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_payment_to_track_order
        override fun getArguments(): Bundle = Bundle().apply {
            putString("orderId", orderId)
            putBoolean("fromPayment", fromPayment)
        }
    }

    companion object {
        fun actionPaymentToSelectCard(dineIn: Boolean, walletPayment: String?, dineinWalletPayment: String?, restaurantPaymentMethods: String?): NavDirections =
            ActionPaymentToSelectCard(dineIn, walletPayment, dineinWalletPayment, restaurantPaymentMethods)

        fun actionPaymentToTrackOrder(orderId: String, fromPayment: Boolean): NavDirections = ActionPaymentToTrackOrder(orderId, fromPayment)
    }
}
