/*
 * Holds the tables dialog's list and progress bar, and for variable 63 sends the close icon's
 * click to TablesViewModel.ivCloseClick.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.tables_dialog.TablesViewModel

class FragmentTablesDialogBinding(root: View) : ViewDataBinding(root) {
    val rvTables: RecyclerView = root.findViewById(R.id.rvTables)
    val progressTables: ProgressBar = root.findViewById(R.id.progressTables)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 63) return false
        val viewModel = value as TablesViewModel
        // The close icon is not kept as a field; it is found again from root on each bind.
        root.findViewById<View>(R.id.ivClose).setOnClickListener { viewModel.ivCloseClick() }
        return true
    }
}
