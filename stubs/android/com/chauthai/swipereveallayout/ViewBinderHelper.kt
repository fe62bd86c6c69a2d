// Stand-in for ViewBinderHelper (com.chauthai, not served): remembers which rows (by key) are open across recycling and recreation.
package com.chauthai.swipereveallayout

import android.os.Bundle

class ViewBinderHelper {

    private val openKeys = HashSet<String>()

    fun bind(layout: SwipeRevealLayout, key: String) {
        layout.onStateChanged = null
        layout.setOpened(key in openKeys)
        layout.onStateChanged = { opened -> if (opened) openKeys.add(key) else openKeys.remove(key) }
    }

    fun saveStates(outState: Bundle?) {
        outState?.putStringArrayList(KEY, ArrayList(openKeys))
    }

    fun restoreStates(inState: Bundle?) {
        inState?.getStringArrayList(KEY)?.let { openKeys.clear(); openKeys.addAll(it) }
    }

    private companion object {
        const val KEY = "swipe_reveal_open_keys"
    }
}
