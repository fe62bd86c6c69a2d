// Stand-in for RecordView's (com.devlomi.record_view, not served) record listener.
package com.devlomi.record_view

interface OnRecordListener {
    fun onStart()
    fun onCancel()
    fun onFinish(recordTime: Long, limitReached: Boolean)
    fun onLessThanSecond()
}

/** Asked when a recording is about to start; false stops it. */
fun interface RecordPermissionHandler {
    fun isPermissionGranted(): Boolean
}

fun interface OnBasketAnimationEnd {
    fun onAnimationEnd()
}
