// Stand-in for RecordButton (com.devlomi.record_view, not served): the button held to record a
// voice note; it hands its touches to the RecordView it is given.
package com.devlomi.record_view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class RecordButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var recordView: RecordView? = null
    private var downX = 0f

    fun setRecordView(recordView: RecordView) {
        this.recordView = recordView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val view = recordView ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                view.onActionDown()
            }
            MotionEvent.ACTION_MOVE -> view.onActionMove(event.rawX - downX)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.onActionUp()
        }
        return true
    }
}
