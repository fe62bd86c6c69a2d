/*
 * Builds the argument-free navigation action from the restaurant chat to the home screen.
 */
package com.alrovik.ui.restaurant_chat

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class RestaurantChatDirections private constructor() {
    companion object {
        fun actionResChatToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_res_chat_to_home)
    }
}
