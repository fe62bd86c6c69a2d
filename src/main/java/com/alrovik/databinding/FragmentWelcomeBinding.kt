/*
 * Holds the welcome screen's get-started text; for variable 55 its click calls
 * WelcomeViewModel.onTextClicked, and other ids return false.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.welcome.WelcomeViewModel

class FragmentWelcomeBinding(root: View) : ViewDataBinding(root) {
    val tvGetStarted: TextView = root.findViewById(R.id.tvGetStarted)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 55) return false
        // A null value or another type makes the cast throw.
        val viewModel = value as WelcomeViewModel
        tvGetStarted.setOnClickListener { viewModel.onTextClicked() }
        return true
    }
}
