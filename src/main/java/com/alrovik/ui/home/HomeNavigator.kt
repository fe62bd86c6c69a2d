/*
 * Declares the thirteen callbacks HomeViewModel forwards one-for-one from its layout click methods
 * to whichever screen implements it.
 */
package com.alrovik.ui.home

/** Home's clicks from its layout. */
interface HomeNavigator {
    fun ivSearchPostcode()
    fun ivCloseSearchMenu()
    fun reservationClick()
    fun llDineinClick()
    fun ivCloseSearchPostcode()
    fun profileClick()
    fun locationChange()
    fun ivBackArrowClick()
    fun ivCurrentLocationClick()
    fun checkoutClick()
    fun shareApp()
    fun ivReservationClick()
    fun miniSnippetClick()
}
