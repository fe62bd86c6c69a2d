/*
 * Builds the navigation action from the address book to the new-address screen, carrying three
 * arguments.
 */
package com.alrovik.ui.address_book

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class AddressBookDirections private constructor() {

    private data class ActionAddressBookToNewAddress(val savedAddress: String?, val resId: String?, val hideList: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_address_book_to_new_address
        /**
         * The keys saved_address, res_id and hideList must match the destination's argument names;
         * null strings are stored as null.
         */
        override fun getArguments(): Bundle = Bundle().apply {
            putString("saved_address", savedAddress)
            putString("res_id", resId)
            putBoolean("hideList", hideList)
        }
    }

    companion object {
        fun actionAddressBookToNewAddress(savedAddress: String? = null, resId: String? = null, hideList: Boolean = true): NavDirections =
            ActionAddressBookToNewAddress(savedAddress, resId, hideList)
    }
}
