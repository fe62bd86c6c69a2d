/*
 * Builds the login screen's NavDirections. Three actions carry arguments through private data
 * classes, and each of these builds a new Bundle per getArguments call; the postcode, home and
 * signup actions carry none. actionLoginToProfileEdit's fromAuth defaults to false and
 * actionLoginToPhoneEmailVerify's customerEmail defaults to null.
 */
package com.alrovik.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class LoginDirections private constructor() {

    private data class ActionLoginToProfileEdit(val fromAuth: Boolean = false) : NavDirections {
        override fun getActionId(): Int = R.id.action_login_to_profile_edit
        override fun getArguments(): Bundle = Bundle().apply { putBoolean("fromAuth", fromAuth) }
    }

    private data class ActionLoginToPhoneEmailVerify(
        val customerId: Int, val firstName: String, val lastName: String, val username: String,
        val customerPhone: String, val type: String, val fromAuth: Boolean, val customerEmail: String?
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_login_to_phone_email_verify
        /**
         * Keys are snake_case for the customer fields but camelCase for fromAuth; customerId is an
         * Int, and customerEmail may be put as null.
         */
        override fun getArguments(): Bundle = Bundle().apply {
            putInt("customer_id", customerId)
            putString("first_name", firstName)
            putString("last_name", lastName)
            putString("username", username)
            putString("customer_phone", customerPhone)
            putString("type", type)
            putBoolean("fromAuth", fromAuth)
            putString("customer_email", customerEmail)
        }
    }

    /**
     * Its action id lacks the action_ prefix the others use; loginToVerifyEmailOtpBottomsheet is
     * the only factory that builds it.
     */
    private data class LoginToVerifyEmailOtpBottomsheet(val type: String, val fromForgotPassword: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.login_to_verify_email_otp_bottomsheet
        override fun getArguments(): Bundle = Bundle().apply {
            putString("type", type)
            putBoolean("fromForgotPassword", fromForgotPassword)
        }
    }

    companion object {
        fun actionLoginToProfileEdit(fromAuth: Boolean = false): NavDirections = ActionLoginToProfileEdit(fromAuth)
        /**
         * The eight parameters go positionally into the data class, so their order here must match
         * its constructor.
         */
        fun actionLoginToPhoneEmailVerify(
            customerId: Int, firstName: String, lastName: String, username: String, customerPhone: String,
            type: String, fromAuth: Boolean, customerEmail: String? = null
        ): NavDirections =
            ActionLoginToPhoneEmailVerify(customerId, firstName, lastName, username, customerPhone, type, fromAuth, customerEmail)
        fun actionLoginToPostcode(): NavDirections = ActionOnlyNavDirections(R.id.action_login_to_postcode)
        fun actionLoginToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_login_to_home)
        fun actionLoginToSignup(): NavDirections = ActionOnlyNavDirections(R.id.action_login_to_signup)
        fun loginToVerifyEmailOtpBottomsheet(type: String, fromForgotPassword: Boolean): NavDirections =
            LoginToVerifyEmailOtpBottomsheet(type, fromForgotPassword)
    }
}
