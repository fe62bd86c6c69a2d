package com.alrovik.data.model

/** A section header row in mixed lists; a null title lets the adapter supply its own text. */
class Header(var title: String? = null, var addonId: Int = 0, var count: Int = 0)
