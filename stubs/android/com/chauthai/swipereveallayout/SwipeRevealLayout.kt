// Stand-in for SwipeRevealLayout (com.chauthai, not served): the first child is the hidden action row, the second the row; a left swipe reveals the actions, a right swipe or close() hides them.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    var isOpened = false
        private set
    internal var onStateChanged: ((Boolean) -> Unit)? = null

    private val secondary: View? get() = if (childCount > 1) getChildAt(0) else null
    private val main: View? get() = getChildAt(childCount - 1)

    override fun onFinishInflate() {
        super.onFinishInflate()
        secondary?.visibility = View.INVISIBLE
    }

    /**
     * This stub ignores the animation argument and opens or closes at once, unlike the library's
     * SwipeRevealLayout, which animates the slide when it is true.
     */
    fun open(animation: Boolean) = setOpened(true)

    fun close(animation: Boolean) = setOpened(false)

    internal fun setOpened(opened: Boolean) {
        val changed = opened != isOpened
        isOpened = opened
        secondary?.visibility = if (opened) View.VISIBLE else View.INVISIBLE
        main?.translationX = if (opened) -(secondary?.width ?: 0).toFloat() else 0f
        if (changed) onStateChanged?.invoke(opened)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = ev.x
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (dx < -touchSlop && !isOpened) { setOpened(true); return true }
                if (dx > touchSlop && isOpened) { setOpened(false); return true }
            }
        }
        return false
    }
}
