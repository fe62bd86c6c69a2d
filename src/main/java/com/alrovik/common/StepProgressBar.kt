/*
 * Draws a horizontal step indicator as equal-width TextViews, rebuilt from scratch whenever the
 * labels or the current step change.
 */
package com.alrovik.common

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alrovik.R

/**
 * A row of labelled steps; the steps up to [currentItem] (1-based) are done and shown in the
 * restaurant's colour, the current one in bold.
 */
class StepProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var texts: List<String> = emptyList()
        private set

    var currentItem: Int = 1
        set(value) {
            field = value
            // Setting the step redraws at once.
            draw()
        }

    fun setTexts(steps: ArrayList<String>) {
        // Copied so later changes to the caller's list do not show until the next setTexts.
        texts = ArrayList(steps)
        draw()
    }

    private fun draw() {
        removeAllViews()
        texts.forEachIndexed { index, text ->
            addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                // With three steps and currentItem 2, indices 0 and 1 are coloured and index 1 is
                // bold; currentItem 0 colours none and bolds none.
                val done = index < currentItem
                setTextColor(ContextCompat.getColor(context, if (done) R.color.restaurant_primary else R.color.step_pending))
                if (index == currentItem - 1) setTypeface(typeface, Typeface.BOLD)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
