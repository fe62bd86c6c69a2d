package com.alrovik.ui.alrovik_chat

/** The support chat's clicks (none reach the view model: the screen handles its own). */
interface AlrovikChatNavigator
