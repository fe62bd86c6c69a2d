package com.alrovik.data.model

/** A list heading; equal by addonId. */
class Header(var title: String? = null, var addonId: Int = 0, var type: Int = 0) {
    override fun equals(other: Any?): Boolean = other is Header && other.addonId == addonId
    override fun hashCode(): Int = addonId
}
