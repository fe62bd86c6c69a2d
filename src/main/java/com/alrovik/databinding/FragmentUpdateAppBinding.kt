/*
 * Holds the update screen's single text; for variable 51 its click goes to
 * UpdateAppViewModel.onTextClicked, and other ids return false.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.update_app.UpdateAppViewModel

class FragmentUpdateAppBinding(root: View) : ViewDataBinding(root) {
    val tvUpdate: TextView = root.findViewById(R.id.tvUpdate)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 51) return false
        // A null value or another type makes the cast throw.
        val viewModel = value as UpdateAppViewModel
        tvUpdate.setOnClickListener { viewModel.onTextClicked() }
        return true
    }
}
