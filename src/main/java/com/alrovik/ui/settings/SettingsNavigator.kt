/*
 * SettingsViewModel forwards each of these clicks to its navigator, when one is set.
 */
package com.alrovik.ui.settings

/** The settings rows' clicks. */
interface SettingsNavigator {
    fun onNotificationClicked()
    fun onHelpClick()
    fun onAboutClick()
    fun onFeedbackClick()
    fun onLogoutClick()
    fun onDeleteClick()
}
