/*
 * Click callbacks that PhoneOrEmailViewModel forwards to whichever object is its navigator.
 */
package com.alrovik.ui.phone_email_verify

interface PhoneOrEmailNavigator {
    fun skipClick()
    fun btnVerifyClick()
    fun tvResendClick()
    fun btnSendOtpClick()
}
