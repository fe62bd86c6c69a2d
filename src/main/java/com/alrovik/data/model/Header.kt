package com.alrovik.data.model

/** A heading row in a mixed list (help's chat rows carry an unread count). */
data class Header(var title: String? = null, var addonId: Int = 0, var count: Int = 0)
