/*
 * Callbacks from the order-tracking ViewModel for its review and home buttons.
 */
package com.alrovik.ui.track_order

interface TrackOrderNavigator {
    fun addReviewClick()
    fun backHomeClick()
}
