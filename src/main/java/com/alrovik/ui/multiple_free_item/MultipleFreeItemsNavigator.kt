/*
 * Receives the free-items screen's confirm click from its view model.
 */
package com.alrovik.ui.multiple_free_item

interface MultipleFreeItemsNavigator {
    fun confirmClick()
}
