/*
 * Builds the home screen's NavDirections. Actions without arguments use ActionOnlyNavDirections;
 * the rest go through the private Action class, which keeps a Bundle filled once when the factory
 * is called. Several factories default their flags, so callers may leave out shouldRate, isDineIn
 * or fromAuth and get false.
 */
package com.alrovik.ui.home

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class HomeFragmentDirections private constructor() {

    /**
     * Not a data class, so two Actions with equal contents are not equal. getArguments returns the
     * same Bundle object on every call, so any change made to it stays with this Action.
     */
    private class Action(private val actionId: Int, private val arguments: Bundle) : NavDirections {
        override fun getActionId(): Int = actionId
        override fun getArguments(): Bundle = arguments
    }

    companion object {
        fun actionHomeToCart(): NavDirections = ActionOnlyNavDirections(R.id.action_home_to_cart)
        fun actionHomeToRewards(): NavDirections = ActionOnlyNavDirections(R.id.action_home_to_rewards)
        /**
         * A null orderId is stored as a null value under "orderId"; the receipt and track-order
         * actions write identical keys.
         */
        fun actionHomeToOrderOrderreceipt(orderId: String?, shouldRate: Boolean = false): NavDirections =
            Action(R.id.action_home_to_order_orderreceipt, Bundle().apply {
                putString("orderId", orderId)
                putBoolean("shouldRate", shouldRate)
            })
        fun actionHomeToOrderTrackorder(orderId: String?, shouldRate: Boolean = false): NavDirections =
            Action(R.id.action_home_to_order_trackorder, Bundle().apply {
                putString("orderId", orderId)
                putBoolean("shouldRate", shouldRate)
            })
        fun actionHomeToResclose(message: String, shouldGoBack: Boolean): NavDirections =
            Action(R.id.action_home_to_resclose, Bundle().apply {
                putString("message", message)
                putBoolean("shouldGoBack", shouldGoBack)
            })
        fun actionHomeToMenu(menuData: String, isDineIn: Boolean = false): NavDirections =
            Action(R.id.action_home_to_menu, Bundle().apply {
                putString("menu_data", menuData)
                putBoolean("isDineIn", isDineIn)
            })
        fun actionHomeToDineinScan(): NavDirections = ActionOnlyNavDirections(R.id.action_home_to_dinein_scan)
        fun actionHomeToProfileEdit(fromAuth: Boolean = false): NavDirections =
            Action(R.id.action_home_to_profile_edit, Bundle().apply { putBoolean("fromAuth", fromAuth) })
        fun actionHomeToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_home_to_login)
        fun actionHomeToReservation(restaurantId: String): NavDirections =
            Action(R.id.action_home_to_reservation, Bundle().apply { putString("restaurant_id", restaurantId) })
    }
}
