/*
 * Builds the NavDirections the dine-in menu screen navigates with: to the cart, to addon
 * ingredients, to resclose and to profile edit. Each private data class pairs a fixed action id
 * with a Bundle built afresh on every getArguments call. The companion functions are the only way
 * to create these classes, because the classes are private. The cart action's keys must stay in
 * step with DineInCartArgs.fromBundle, or that screen throws when it reads them.
 */
package com.alrovik.ui.dinein_home

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class DineInHomeDirections private constructor() {

    /**
     * Its keys match DineInCartArgs.fromBundle: businessId is stored under "business_id", and a
     * null tableNumber is put as a null value.
     */
    private data class ActionDineinToDineinCart(
        val qrCode: String, val tableNumber: String?, val tableId: String, val guests: Int,
        val businessId: String, val createdOrder: String, val restaurant: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_dinein_to_dinein_cart
        override fun getArguments(): Bundle = Bundle().apply {
            putString("qrCode", qrCode)
            putString("tableNumber", tableNumber)
            putString("tableId", tableId)
            putInt("guests", guests)
            putString("business_id", businessId)
            putString("createdOrder", createdOrder)
            putString("restaurant", restaurant)
        }
    }

    /**
     * businessId goes under "business_id" here too, matching the cart action's key, while position
     * is stored as an Int.
     */
    private data class ActionDineinToAddonIngredients(
        val product: String, val orderItem: String, val position: Int, val businessId: String, val showMenuImage: Boolean
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_dinein_to_addon_ingredients
        override fun getArguments(): Bundle = Bundle().apply {
            putString("product", product)
            putString("orderItem", orderItem)
            putInt("position", position)
            putString("business_id", businessId)
            putBoolean("showMenuImage", showMenuImage)
        }
    }

    /**
     * message and shouldGoBack are written under keys of the same names.
     */
    private data class ActionDineinToResclose(val message: String, val shouldGoBack: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_dinein_to_resclose
        override fun getArguments(): Bundle = Bundle().apply {
            putString("message", message)
            putBoolean("shouldGoBack", shouldGoBack)
        }
    }

    companion object {
        fun actionDineinToDineinCart(
            qrCode: String, tableNumber: String?, tableId: String, guests: Int,
            businessId: String, createdOrder: String, restaurant: String
        ): NavDirections = ActionDineinToDineinCart(qrCode, tableNumber, tableId, guests, businessId, createdOrder, restaurant)

        fun actionDineinToAddonIngredients(
            product: String, orderItem: String, position: Int, businessId: String, showMenuImage: Boolean
        ): NavDirections = ActionDineinToAddonIngredients(product, orderItem, position, businessId, showMenuImage)

        fun actionDineinToResclose(message: String, shouldGoBack: Boolean): NavDirections = ActionDineinToResclose(message, shouldGoBack)

        /**
         * Has no arguments, so ActionOnlyNavDirections supplies an empty Bundle.
         */
        fun actionDineInHomeToProfileEdit(): NavDirections = ActionOnlyNavDirections(R.id.action_dine_in_home_to_profile_edit)
    }
}
