package com.alrovik.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.help.HelpViewModel

class FragmentHelpMainBinding(root: View) : ViewDataBinding(root) {
    /**
     * Only the list and its loading animation are bound. Both lookups run once at construction and
     * throw if the layout lacks them.
     */
    val rvHelp: RecyclerView = root.findViewById(R.id.rvHelp)
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)

    /** The rows' clicks are set by the fragment itself; the view model only has to be accepted. */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 20 && value is HelpViewModel
}
