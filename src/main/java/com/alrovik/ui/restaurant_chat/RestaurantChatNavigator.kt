package com.alrovik.ui.restaurant_chat

/** The restaurant chat's clicks (none reach the view model: the screen handles its own). */
interface RestaurantChatNavigator
