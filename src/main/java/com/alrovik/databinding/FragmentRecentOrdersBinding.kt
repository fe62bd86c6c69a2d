/*
 * Holds the recent-orders layout's loading animation, list, search field and heading text. It adds
 * no listeners, so search and list handling stay with the screen.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R

class FragmentRecentOrdersBinding(root: View) : ViewDataBinding(root) {
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val rvRecentOrders: RecyclerView = root.findViewById(R.id.rvRecentOrders)
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    val tvRecentOrders: TextView = root.findViewById(R.id.tvRecentOrders)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Only id 33 returns true; the value is not read.
        if (variableId != 33) return false
        return true
    }
}
