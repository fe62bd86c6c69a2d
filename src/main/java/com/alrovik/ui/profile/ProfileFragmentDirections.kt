/*
 * Builds the profile screen's navigation actions. Seven of them carry only an action id; the order
 * history action also passes an isDineIn flag.
 */
package com.alrovik.ui.profile

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class ProfileFragmentDirections private constructor() {

    /**
     * As a data class, equal flags give equal directions; getArguments builds a new Bundle each
     * time, and its key isDineIn must match the argument name the destination declares.
     */
    private data class ActionProfileToOrderhistory(val isDineIn: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_profile_to_orderhistory
        override fun getArguments(): Bundle = Bundle().apply { putBoolean("isDineIn", isDineIn) }
    }

    companion object {
        fun actionProfileToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_login)
        fun actionProfileToProfileedit(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_profileedit)
        /**
         * The only way to get ActionProfileToOrderhistory from outside, since that class is
         * private.
         */
        fun actionProfileToOrderhistory(isDineIn: Boolean): NavDirections = ActionProfileToOrderhistory(isDineIn)
        fun actionProfileToReservationHistory(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_reservation_history)
        fun actionProfileToAddressBook(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_address_book)
        fun actionProfileToRewards(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_rewards)
        fun actionProfileToWallet(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_wallet)
        fun actionProfileToCredit(): NavDirections = ActionOnlyNavDirections(R.id.action_profile_to_credit)
    }
}
