/*
 * Builds NavDirections for the help screen: only the FAQ action carries an argument, and the other
 * three use ActionOnlyNavDirections with an empty Bundle.
 */
package com.alrovik.ui.help

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class HelpMainDirections private constructor() {

    private data class ActionHelpToHelpFaq(val accountAnswer: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_help_to_help_faq
        /**
         * "account_answer" is the key HelpFaq reads back and parses with Gson, so both must change
         * together.
         */
        override fun getArguments(): Bundle = Bundle().apply { putString("account_answer", accountAnswer) }
    }

    companion object {
        fun actionHelpToHelpFaq(accountAnswer: String): NavDirections = ActionHelpToHelpFaq(accountAnswer)
        fun actionHelpToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_help_to_login)
        fun actionHelpToRecentOrder(): NavDirections = ActionOnlyNavDirections(R.id.action_help_to_recent_order)
        fun actionHelpToAlrovikChat(): NavDirections = ActionOnlyNavDirections(R.id.action_help_to_alrovik_chat)
    }
}
