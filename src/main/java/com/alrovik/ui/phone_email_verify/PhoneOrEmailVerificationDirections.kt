/*
 * Builds the one argument-free navigation action from verification to home;
 * ActionOnlyNavDirections carries only the action id.
 */
package com.alrovik.ui.phone_email_verify

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class PhoneOrEmailVerificationDirections private constructor() {
    companion object {
        fun actionVerifyToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_verify_to_home)
    }
}
