package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import com.alrovik.R

/** The screens' header (layout_header, included as `included`): back arrow and title. */
class LayoutHeaderBinding(root: View) : ViewDataBinding(root) {
    /**
     * No setVariable override, so no variable is accepted and no clicks are joined here.
     */
    val llBackArrow: View = root.findViewById(R.id.llBackArrow)
    val tvScreenTitle: TextView = root.findViewById(R.id.tvScreenTitle)
}
