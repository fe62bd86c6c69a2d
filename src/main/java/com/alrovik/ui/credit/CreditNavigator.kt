package com.alrovik.ui.credit

/** The credit screen handles its clicks itself; nothing comes through the navigator. */
interface CreditNavigator
