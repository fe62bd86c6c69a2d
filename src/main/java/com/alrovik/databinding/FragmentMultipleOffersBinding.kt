/*
 * Binds the multiple-offers layout: it finds the confirm button, subtitle and offers list when
 * built, and for variable 19 it sends the confirm button's click to
 * MultipleFreeItemsViewModel.confirmClick.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.multiple_free_item.MultipleFreeItemsViewModel

class FragmentMultipleOffersBinding(root: View) : ViewDataBinding(root) {
    val btnConfirm: Button = root.findViewById(R.id.btnConfirm)
    val tvSubtitle: TextView = root.findViewById(R.id.tvSubtitle)
    val rvOffers: RecyclerView = root.findViewById(R.id.rvOffers)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any other id returns false and leaves the button without a listener.
        if (variableId != 19) return false
        val viewModel = value as MultipleFreeItemsViewModel
        btnConfirm.setOnClickListener { viewModel.confirmClick() }
        return true
    }
}
