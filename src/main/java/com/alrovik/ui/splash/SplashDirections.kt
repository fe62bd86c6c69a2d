/*
 * Builds the navigation actions that lead away from the splash screen. Each companion factory
 * returns a NavDirections for one action id, and the private constructor leaves those factories as
 * the only way to get one. All but the profile-edit action carry no arguments.
 */
package com.alrovik.ui.splash

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class SplashDirections private constructor() {

    /**
     * A data class, so two directions with the same flag compare equal; its bundle always holds
     * "fromAuth", which is false unless the caller passes true.
     */
    private data class ActionSplashToProfileEdit(val fromAuth: Boolean = false) : NavDirections {
        override fun getActionId(): Int = R.id.action_splash_to_profile_edit
        override fun getArguments(): Bundle = Bundle().apply { putBoolean("fromAuth", fromAuth) }
    }

    companion object {
        fun actionSplashToMaintenance(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_maintenance)
        fun actionSplashToWelcome(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_welcome)
        fun actionSplashToUpdateApp(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_update_app)
        fun actionSplashToProfileEdit(fromAuth: Boolean = false): NavDirections = ActionSplashToProfileEdit(fromAuth)
        fun actionSplashToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_home)
        fun actionSplashToPostcode(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_postcode)
        fun actionSplashToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_splash_to_login)
    }
}
