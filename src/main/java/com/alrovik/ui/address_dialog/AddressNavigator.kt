package com.alrovik.ui.address_dialog

/** Clicks of the address dialog and the new-address screen. */
interface AddressNavigator {
    /**
     * Called through AddressViewModel; with no navigator set, the click is dropped.
     */
    fun addAddress()
    fun confirmClick()
    fun cancelClick()
    fun btnsearchPostcode()
}
