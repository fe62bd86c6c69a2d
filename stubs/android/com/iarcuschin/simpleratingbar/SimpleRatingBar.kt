// Stand-in for SimpleRatingBar (com.iarcuschin, not served): a framework RatingBar of 5 whole stars.
package com.iarcuschin.simpleratingbar

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

class SimpleRatingBar(context: Context, attrs: AttributeSet?) : RatingBar(context, attrs) {
    init {
        numStars = 5
        stepSize = 1f
    }
}
