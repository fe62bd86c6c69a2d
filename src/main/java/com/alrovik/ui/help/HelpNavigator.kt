package com.alrovik.ui.help

/** The help screen handles its rows' clicks itself; nothing comes through the navigator. */
interface HelpNavigator
