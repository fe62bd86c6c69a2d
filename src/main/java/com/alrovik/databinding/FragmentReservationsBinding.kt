/*
 * Holds the reservation-history list, its pull-to-refresh layout and the empty-state block with
 * its message. setVariable returns true for id 36 whatever the value, keeps nothing, and returns
 * false for every other id.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrovik.R

class FragmentReservationsBinding(root: View) : ViewDataBinding(root) {
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val rvReservations: RecyclerView = root.findViewById(R.id.rvReservations)
    val llNoData: View = root.findViewById(R.id.llNoData)
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)

    /** The reservation history has no clickable views of the layout (variable 36). */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 36
}
