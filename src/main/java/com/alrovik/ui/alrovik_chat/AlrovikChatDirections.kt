/*
 * Builds the support chat's one navigation action, back to home, with no arguments for the
 * NavController.
 */
package com.alrovik.ui.alrovik_chat

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class AlrovikChatDirections private constructor() {
    companion object {
        fun actionAlrovikChatToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_alrovik_chat_to_home)
    }
}
