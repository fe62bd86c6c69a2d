// Stand-in for RecordView (com.devlomi.record_view, not served): the strip shown while the
// RecordButton is held. It reports start, finish (held a second or more), less than a second, and
// cancel (slid left past a third of its width; the basket "animation" then ends at once).
package com.devlomi.record_view

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class RecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var permissionHandler: RecordPermissionHandler? = null
    private var recordListener: OnRecordListener? = null
    private var basketListener: OnBasketAnimationEnd? = null
    private var startTime = 0L
    private var recording = false

    init {
        visibility = View.GONE
        addView(TextView(context).apply { text = "< Slide to cancel" })
    }

    fun setRecordPermissionHandler(handler: RecordPermissionHandler) {
        permissionHandler = handler
    }

    fun setOnRecordListener(listener: OnRecordListener) {
        recordListener = listener
    }

    fun setOnBasketAnimationEndListener(listener: OnBasketAnimationEnd) {
        basketListener = listener
    }

    internal fun onActionDown() {
        if (permissionHandler?.isPermissionGranted() == false) return
        recording = true
        startTime = SystemClock.elapsedRealtime()
        visibility = View.VISIBLE
        recordListener?.onStart()
    }

    internal fun onActionMove(dx: Float) {
        if (recording && -dx > maxOf(width, 300) / 3f) {
            stop()
            recordListener?.onCancel()
            basketListener?.onAnimationEnd()
        }
    }

    internal fun onActionUp() {
        if (!recording) return
        stop()
        val time = SystemClock.elapsedRealtime() - startTime
        // limitReached is always false; this stub sets no recording time limit, unlike RecordView.
        if (time < 1000) recordListener?.onLessThanSecond() else recordListener?.onFinish(time, false)
    }

    private fun stop() {
        recording = false
        visibility = View.GONE
    }
}
