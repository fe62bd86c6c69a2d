/*
 * Empty navigator type that RecentOrdersViewModel is parameterised with; it declares no callbacks.
 */
package com.alrovik.ui.recent_orders

interface RecentOrdersNavigator
