package com.alrovik.data.model

/**
 * A heading row in a mixed list (help's chat rows carry an unread count); equal by addonId, as the
 * item sheet finds an add-on group's heading by a Header carrying only that id.
 */
class Header(var title: String? = null, var addonId: Int = 0, var count: Int = 0) {
    /**
     * Only addonId counts, so headings with different titles may be equal.
     */
    override fun equals(other: Any?): Boolean = other is Header && other.addonId == addonId
    override fun hashCode(): Int = addonId
}
