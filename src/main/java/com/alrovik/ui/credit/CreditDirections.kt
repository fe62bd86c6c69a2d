/*
 * Builds the credit screen's one action, to card selection. A data class direction builds a new
 * from_credit Bundle on each getArguments call.
 */
package com.alrovik.ui.credit

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class CreditDirections private constructor() {

    private data class ActionCreditToSelectCard(val fromCredit: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_credit_to_select_card
        override fun getArguments(): Bundle = Bundle().apply { putBoolean("from_credit", fromCredit) }
    }

    companion object {
        fun actionCreditToSelectCard(fromCredit: Boolean): NavDirections = ActionCreditToSelectCard(fromCredit)
    }
}
