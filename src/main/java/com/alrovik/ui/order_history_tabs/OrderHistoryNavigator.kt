/*
 * Navigator type for the order-history view model; it declares no callbacks.
 */
package com.alrovik.ui.order_history_tabs

interface OrderHistoryNavigator
