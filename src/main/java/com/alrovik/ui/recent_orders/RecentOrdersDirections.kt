/*
 * Builds the action from recent orders to the restaurant chat, putting the nullable order_history
 * string into the arguments; a null is still stored under that key.
 */
package com.alrovik.ui.recent_orders

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class RecentOrdersDirections private constructor() {

    private data class ActionRecentOrderToResChat(val orderHistory: String?) : NavDirections {
        override fun getActionId(): Int = R.id.action_recent_order_to_res_chat
        override fun getArguments(): Bundle = Bundle().apply { putString("order_history", orderHistory) }
    }

    companion object {
        fun actionRecentOrderToResChat(orderHistory: String?): NavDirections = ActionRecentOrderToResChat(orderHistory)
    }
}
