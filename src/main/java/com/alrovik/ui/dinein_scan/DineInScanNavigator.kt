/*
 * Callbacks DineInScanViewModel forwards from the scan screen's clicks.
 */
package com.alrovik.ui.dinein_scan

interface DineInScanNavigator {
    fun btnSubmitCodeClick()
    fun ivBackClick()
    fun ivIncreaseClick()
    fun ivDecreaseClick()
    fun btnConfirmClick()
}
