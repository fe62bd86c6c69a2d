package com.alrovik.common.swipetocancel

import android.view.View

/** View position and alpha, for the record control's slide-to-cancel. */
object ViewProxy {
    @JvmStatic
    fun getX(view: View): Float = view.x

    @JvmStatic
    fun setAlpha(view: View, alpha: Float) {
        view.alpha = alpha
    }
}
