package com.alrovik.common

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header of the topmost visible row drawn at the top of the list; the next header
 * pushes it up as it arrives.
 */
class StickHeaderItemDecoration(private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // An empty list draws no header.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        // A row being removed has no adapter position, so nothing is drawn this frame.
        if (topPosition == RecyclerView.NO_POSITION) return
        // headerFor inflates and binds a new view on every frame.
        val header = headerFor(topPosition, parent)
        // This is the row crossing the sticky header's bottom edge. With none, nothing is drawn.
        val contactChild = childInContact(parent, header.bottom) ?: return
        val contactPosition = parent.getChildAdapterPosition(contactChild)
        // save/restore keeps the translate from reaching later drawing on the canvas.
        c.save()
        // When that row is the next header, the sticky one shifts up by the overlap. For example,
        // a 48 px header with the next header's top at 30 gives a translate of −18.
        if (contactPosition != RecyclerView.NO_POSITION && listener.isHeader(contactPosition)) {
            c.translate(0f, (contactChild.top - header.height).toFloat())
        }
        header.draw(c)
        c.restore()
    }

    /** The header view of the item at [itemPosition], bound and laid out to the list's width. */
    fun headerFor(itemPosition: Int, parent: RecyclerView): View {
        val headerPosition = listener.getHeaderPositionForItem(itemPosition)
        val header = LayoutInflater.from(parent.context).inflate(listener.getHeaderLayout(headerPosition), parent, false)
        listener.bindHeaderData(header, headerPosition)
        // The width is fixed to the list; the height is unbounded, so the header takes the height
        // its layout asks for.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        header.measure(
            ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width),
            ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height)
        )
        // It is laid out at the origin; onDrawOver places it by translating the canvas.
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        return header
    }

    private fun childInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The top is inclusive and the bottom exclusive, so a point on a boundary matches one
            // row only.
            if (child.bottom > contactPoint && child.top <= contactPoint) return child
        }
        return null
    }

    interface StickyHeaderInterface {
        /** The position of the header row that [itemPosition] falls under. */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        /** The layout that draws the header at [headerPosition]. */
        fun getHeaderLayout(headerPosition: Int): Int

        /**
         * Fills the freshly inflated [header] for the header row at [headerPosition].
         */
        fun bindHeaderData(header: View?, headerPosition: Int)

        /**
         * True when the row at [itemPosition] is itself a header.
         */
        fun isHeader(itemPosition: Int): Boolean
    }
}
