/*
 * Rebuilds the dine-in menu screen's arguments from the Bundle that
 * DineInScanDirections.actionScanToHome fills, under the same keys.
 */
package com.alrovik.ui.dinein_home

import android.os.Bundle
import androidx.navigation.NavArgs

/** The dine-in menu's arguments (as Safe Args would write them). */
data class DineInHomeArgs(
    val qrCode: String, val tableNumber: String?, val tableId: String, val guests: Int,
    val createdOrderId: Int, val fromHistory: Boolean, val restaurantId: String?
) : NavArgs {
    companion object {
        /**
         * A missing qrCode or tableId throws through !!; absent ints read as 0, fromHistory as
         * false, and the nullable strings as null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = DineInHomeArgs(
            bundle.getString("qrCode")!!, bundle.getString("tableNumber"), bundle.getString("tableId")!!,
            bundle.getInt("guests"), bundle.getInt("createdOrderId"), bundle.getBoolean("fromHistory"),
            bundle.getString("restaurantId")
        )
    }
}
