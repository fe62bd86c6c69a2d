/*
 * Builds the settings screen's five navigation actions, to login, notifications, help, about and
 * feedback. None carries arguments: each is an ActionOnlyNavDirections with only its action id, so
 * a destination gets no data from these.
 */
package com.alrovik.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class SettingsDirections private constructor() {
    companion object {
        fun actionSettingToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_setting_to_login)
        fun actionSettingToNotification(): NavDirections = ActionOnlyNavDirections(R.id.action_setting_to_notification)
        fun actionSettingToHelp(): NavDirections = ActionOnlyNavDirections(R.id.action_setting_to_help)
        fun actionSettingToAbout(): NavDirections = ActionOnlyNavDirections(R.id.action_setting_to_about)
        fun actionSettingToFeedback(): NavDirections = ActionOnlyNavDirections(R.id.action_setting_to_feedback)
    }
}
