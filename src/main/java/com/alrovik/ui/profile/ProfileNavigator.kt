package com.alrovik.ui.profile

/** The profile screen handles its clicks itself; nothing comes through the navigator. */
interface ProfileNavigator
