/*
 * Login screen callbacks: skip, Google, Fb, sign-in, sign-up and forgot-password clicks.
 */
package com.alrovik.ui.login

interface LoginNavigator {
    fun onSkipTextClicked()
    fun onGoogleButtonClicked()
    fun onFbButtonClicked()
    fun onSignInClicked()
    fun onSignUpClicked()
    fun onForgotPasswordClick()
}
