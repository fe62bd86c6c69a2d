/*
 * Builds the cart's navigation actions. Actions without arguments use ActionOnlyNavDirections. The
 * rest use the private Action, which pairs an action id with a Bundle already filled under the
 * exact keys the destinations read.
 */
package com.alrovik.ui.cart

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class CartCheckoutDirections private constructor() {

    /**
     * getArguments returns the same Bundle on every call. That Bundle is built once, when the
     * factory method creates the direction.
     */
    private class Action(private val id: Int, private val args: Bundle) : NavDirections {
        override fun getActionId(): Int = id
        override fun getArguments(): Bundle = args
    }

    companion object {
        fun actionCartToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_cart_to_login)
        fun actionCartToProfile(): NavDirections = ActionOnlyNavDirections(R.id.action_cart_to_profile)
        /**
         * The keys mix styles ("menu_data" next to "isDineIn"). The menu screen has to read these
         * exact spellings.
         */
        fun actionCartToMenu(menuData: String, isDineIn: Boolean): NavDirections = Action(R.id.action_cart_to_menu,
            Bundle().apply { putString("menu_data", menuData); putBoolean("isDineIn", isDineIn) })
        fun actionCartToResclose(message: String, shouldGoBack: Boolean): NavDirections = Action(R.id.action_cart_to_resclose,
            Bundle().apply { putString("message", message); putBoolean("shouldGoBack", shouldGoBack) })
        fun actionCartToTimeslot(timeSlots: String, selectedTimeSlot: String): NavDirections = Action(R.id.action_cart_to_timeslot,
            Bundle().apply { putString("timeSlots", timeSlots); putString("selectedTimeSlot", selectedTimeSlot) })
        /**
         * order_type is stored with putInt, unlike the string arguments here, so the voucher list
         * must read it as an Int.
         */
        fun actionCartToVoucherList(orderType: Int, orderDate: String): NavDirections = Action(R.id.action_cart_to_voucher_list,
            Bundle().apply { putInt("order_type", orderType); putString("order_date", orderDate) })
        fun actionCartToHome(resId: String, resName: String): NavDirections = Action(R.id.action_cart_to_home,
            Bundle().apply { putString("resId", resId); putString("res_name", resName) })
        /**
         * The free-item sheet takes both offer lists as strings, together with a flag under
         * "navigate".
         */
        fun actionCartToFreeItem(multiplePriceOffer: String, offerProducts: String, navigate: Boolean): NavDirections =
            Action(R.id.action_cart_to_free_item, Bundle().apply {
                putString("multiplePriceOffer", multiplePriceOffer); putString("offerProducts", offerProducts); putBoolean("navigate", navigate)
            })
        /**
         * The caller's Bundle is nested under "creator" instead of merged, so the payment screen
         * reads it as a single Bundle.
         */
        fun actionCartToPayment(creator: Bundle): NavDirections = Action(R.id.action_cart_to_payment, Bundle().apply { putBundle("creator", creator) })
    }
}
