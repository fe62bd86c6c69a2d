/*
 * Callback the welcome ViewModel uses when its text is tapped.
 */
package com.alrovik.ui.welcome

interface WelcomeNavigator {
    fun onTextClicked()
}
