package com.alrovik.utils

import androidx.lifecycle.Observer

/** A value that is handled once, for results that must not be delivered again. */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    /**
     * Only the first call returns the content. Later calls get null, even from another observer.
     */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else {
        hasBeenHandled = true
        content
    }

    /**
     * Returns the content whether or not it was handled, and leaves it unhandled.
     */
    fun peekContent(): T = content
}

/**
 * An observer that re-subscribes, for example after rotation, does not run the callback again for
 * the same event.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        value.getContentIfNotHandled()?.let { onEventUnhandledContent(it) }
    }
}
