/*
 * Holds the refresh button and progress bar. With id 25, a refresh tap calls btnRefresh() on the
 * MaintenanceViewModel, while showing or hiding the progress bar is left to other code.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.alrovik.R
import com.alrovik.ui.maintenance.MaintenanceViewModel

class FragmentMaintenanceBinding(root: View) : ViewDataBinding(root) {
    val btnRefresh: Button = root.findViewById(R.id.btnRefresh)
    val progressMaintenance: ProgressBar = root.findViewById(R.id.progressMaintenance)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 25) return false
        val viewModel = value as MaintenanceViewModel
        btnRefresh.setOnClickListener { viewModel.btnRefresh() }
        return true
    }
}
