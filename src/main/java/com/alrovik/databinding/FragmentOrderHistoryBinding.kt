/*
 * Holds the order-history layout's list, pull-to-refresh layout, empty-state block and message
 * text. It sets no clicks, and setVariable only reports whether the id is 28.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrovik.R

class FragmentOrderHistoryBinding(root: View) : ViewDataBinding(root) {
    val rvOrders: RecyclerView = root.findViewById(R.id.rvOrders)
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val llNoData: View = root.findViewById(R.id.llNoData)
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // For id 28 the value is neither checked nor kept.
        if (variableId != 28) return false
        return true
    }
}
