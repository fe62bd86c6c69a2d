package com.alrovik.ui.postcode

/** The postcode screen's clicks from its layout. */
interface PostcodeNavigator {
    /**
     * Implemented by the screen. PostcodeViewModel forwards each click here and drops it while
     * none is set.
     */
    fun skipClick()
    fun btnConfirm()
    fun ivCurrentLocationClick()
    fun ivSearch()
}
