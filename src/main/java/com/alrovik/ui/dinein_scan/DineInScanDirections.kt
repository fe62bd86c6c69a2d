/*
 * Builds the scan screen's NavDirections: actionScanToTable carries no arguments, and
 * actionScanToHome packs the seven dine-in menu arguments into a Bundle rebuilt on each
 * getArguments call.
 */
package com.alrovik.ui.dinein_scan

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class DineInScanDirections private constructor() {

    private data class ActionScanToHome(
        val qrCode: String, val tableNumber: String?, val tableId: String, val guests: Int,
        val createdOrderId: Int, val fromHistory: Boolean, val restaurantId: String?
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_scan_to_home
        /**
         * Keys match DineInHomeArgs.fromBundle. qrCode and tableId are non-null here, as that
         * reader requires, while tableNumber and restaurantId may be put as null.
         */
        override fun getArguments(): Bundle = Bundle().apply {
            putString("qrCode", qrCode)
            putString("tableNumber", tableNumber)
            putString("tableId", tableId)
            putInt("guests", guests)
            putInt("createdOrderId", createdOrderId)
            putBoolean("fromHistory", fromHistory)
            putString("restaurantId", restaurantId)
        }
    }

    companion object {
        fun actionScanToTable(): NavDirections = ActionOnlyNavDirections(R.id.action_scan_to_table)
        fun actionScanToHome(
            qrCode: String, tableNumber: String?, tableId: String, guests: Int,
            createdOrderId: Int, fromHistory: Boolean, restaurantId: String?
        ): NavDirections = ActionScanToHome(qrCode, tableNumber, tableId, guests, createdOrderId, fromHistory, restaurantId)
    }
}
