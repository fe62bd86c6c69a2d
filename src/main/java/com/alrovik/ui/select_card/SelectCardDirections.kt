/*
 * Builds the action from card selection to adding a card, putting fromSelectCard into the
 * arguments as a boolean; the data class gives equal directions for equal flags.
 */
package com.alrovik.ui.select_card

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class SelectCardDirections private constructor() {
    private data class ActionSelectCardToAddcard(val fromSelectCard: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_select_card_to_addcard
        override fun getArguments(): Bundle = Bundle().apply { putBoolean("fromSelectCard", fromSelectCard) }
    }

    companion object {
        fun actionSelectCardToAddcard(fromSelectCard: Boolean): NavDirections = ActionSelectCardToAddcard(fromSelectCard)
    }
}
