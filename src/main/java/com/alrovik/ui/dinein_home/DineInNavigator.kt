/*
 * Callbacks DineInViewModel forwards from the dine-in menu's clicks.
 */
package com.alrovik.ui.dinein_home

interface DineInNavigator {
    fun ivCloseSearchMenu()
    fun profileClick()
    fun ivBackClick()
}
