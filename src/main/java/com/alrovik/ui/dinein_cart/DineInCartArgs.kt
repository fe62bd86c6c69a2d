/*
 * Rebuilds the cart screen's arguments from the Bundle that
 * DineInHomeDirections.actionDineinToDineinCart fills, reading the same keys, including
 * "business_id" for businessId.
 */
package com.alrovik.ui.dinein_cart

import android.os.Bundle
import androidx.navigation.NavArgs

/** The dine-in cart's arguments (as Safe Args would write them). */
data class DineInCartArgs(
    val qrCode: String, val tableNumber: String?, val tableId: String, val guests: Int,
    val business_id: String, val createdOrder: String, val restaurant: String
) : NavArgs {
    companion object {
        /**
         * A missing required string key throws through !!, an absent guests reads as 0, and an
         * absent tableNumber stays null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = DineInCartArgs(
            bundle.getString("qrCode")!!, bundle.getString("tableNumber"), bundle.getString("tableId")!!,
            bundle.getInt("guests"), bundle.getString("business_id")!!, bundle.getString("createdOrder")!!,
            bundle.getString("restaurant")!!
        )
    }
}
