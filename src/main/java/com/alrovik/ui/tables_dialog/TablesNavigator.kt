/*
 * Callback the tables ViewModel uses to have its screen close itself.
 */
package com.alrovik.ui.tables_dialog

interface TablesNavigator {
    fun ivCloseClick()
}
