/*
 * Builds the one action from the verification sheet to the change-password screen; the private
 * constructor leaves the companion factory as the only way to get it.
 */
package com.alrovik.ui.verify_phone_email_bottomsheet

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alrovik.R

class PhoneEmailVerificationBottomsheetDirections private constructor() {

    /**
     * Its bundle carries "id" and "fromForgotPassword" under these exact keys.
     */
    private data class VerifyToChangePassword(val id: String, val fromForgotPassword: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.verify_to_change_password
        override fun getArguments(): Bundle = Bundle().apply {
            putString("id", id)
            putBoolean("fromForgotPassword", fromForgotPassword)
        }
    }

    companion object {
        fun verifyToChangePassword(id: String, fromForgotPassword: Boolean): NavDirections = VerifyToChangePassword(id, fromForgotPassword)
    }
}
