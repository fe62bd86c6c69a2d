/*
 * Ties the table list to TablesViewModel. setupUI asks for the current restaurant's tables, and
 * setupObserver copies each successful response into the list the adapter shows. A tap on a row
 * either refuses a table that isn't vacant or hands the table back and closes the screen.
 */
package com.alrovik.ui.tables_dialog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrovik.R
import com.alrovik.data.adapter.DineinTablesAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Tables
import com.alrovik.databinding.FragmentTablesDialogBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.showToast
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint

/**
 * The table picker of the dine-in scan: lists the restaurant's tables with their statuses; a vacant
 * table is posted to the scan as the result "select_table" (`selectedTable`, the table as JSON).
 */
@AndroidEntryPoint(BaseFragment::class)
class TablesDialog : Hilt_TablesDialog<FragmentTablesDialogBinding, TablesViewModel>(), TablesNavigator {

    private val tablesViewModel: TablesViewModel by viewModels()
    /**
     * Owned by this fragment and handed to the adapter once; it is cleared and refilled in place
     * so the adapter keeps seeing the same list.
     */
    private val tables = ArrayList<Tables>()

    override fun getBindingVariable(): Int = 63
    override fun getLayoutId(): Int = R.layout.fragment_tables_dialog
    override fun getViewModel(): TablesViewModel {
        // Registers this fragment as the navigator, so the ViewModel's ivCloseClick reaches the
        // fragment.
        tablesViewModel.setNavigator(this)
        return tablesViewModel
    }

    override fun setupUI() {
        viewDataBinding!!.rvTables.layoutManager = LinearLayoutManager(requireActivity())
        viewDataBinding!!.rvTables.adapter = DineinTablesAdapter(tables, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) = selectTable(data as Tables)
        })
        // If the saved restaurant detail has no business id, no request is made and the list stays
        // empty.
        myPreferences.currentRestaurantDetail?.business?.id?.let { tablesViewModel.executeGetTables(it) }
    }

    override fun setupObserver() {
        tablesViewModel.lvGetTables.observe(viewLifecycleOwner) {
            // The spinner shows only while loading; success and error both hide it.
            viewDataBinding!!.progressTables.visibility = if (it.status == Status.LOADING) View.VISIBLE else View.GONE
            when (it.status) {
                Status.SUCCESS -> {
                    tables.clear()
                    tables.addAll(it.data.orEmpty())
                    viewDataBinding!!.rvTables.adapter!!.notifyDataSetChanged()
                }
                Status.ERROR -> showToast(it.message, requireActivity())
                else -> {}
            }
        }
    }

    private fun selectTable(table: Tables) {
        // The match ignores case, so "VACANT" passes; a table with no status is refused like an
        // occupied one.
        if (!"Vacant".equals(table.table_status?.status, true)) {
            showToast("Sorry!! It seems selected table is not vacant", requireActivity())
            return
        }
        // Posted on the activity's fragment manager, so the receiver must listen there under
        // "select_table".
        requireActivity().supportFragmentManager.setFragmentResult(
            "select_table", Bundle().apply { putString("selectedTable", Gson().toJson(table)) })
        findNavController().popBackStack()
    }

    override fun ivCloseClick() {
        findNavController().popBackStack()
    }
}
