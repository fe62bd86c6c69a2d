/*
 * The booking screen's two layout clicks, implemented by ReservationFragment.
 */
package com.alrovik.ui.reservation

interface ReservationNavigator {
    fun onDateClicked()
    fun onBookClicked()
}
