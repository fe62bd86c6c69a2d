// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout, not served): the first child lies
// under the second; swiping the second to the start reveals the first, close() covers it again.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f

    private val mainView get() = getChildAt(childCount - 1)
    private val secondaryView get() = getChildAt(0)

    fun open(animation: Boolean) = slideTo(-secondaryView.width.toFloat(), animation)

    fun close(animation: Boolean) = slideTo(0f, animation)

    private fun slideTo(x: Float, animation: Boolean) {
        if (childCount < 2) return
        if (animation) mainView.animate().translationX(x).start() else mainView.translationX = x
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downX = ev.x
        return ev.actionMasked == MotionEvent.ACTION_MOVE && Math.abs(ev.x - downX) > slop
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            if (ev.x - downX < -slop) open(true) else if (ev.x - downX > slop) close(true)
        }
        return true
    }
}
