/*
 * Shows the logged-in user's previous orders for the current restaurant in a bottom sheet, with a
 * search field that narrows the list by order number. setupUI starts the fetch through the view
 * model, wires the search listeners and builds the adapter. setupObserver reacts to the loading,
 * success and error events by toggling the loading animation and the heading. Every refresh of the
 * shown list clears searchedOrders, refills it and notifies the adapter. Tapping an order
 * serializes it to JSON with Gson, navigates to the chat destination and dismisses the sheet.
 */
package com.alrovik.ui.recent_orders

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.android.material.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.RecentOrdersAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.OrderHistory
import com.alrovik.databinding.FragmentRecentOrdersBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.utils.EventObserver

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseBottomSheetFragment::class)
class RecentOrders : Hilt_RecentOrders<FragmentRecentOrdersBinding, RecentOrdersViewModel>(),
    RecentOrdersNavigator {

    /**
     * Null until setupUI builds it, so the success branch checks for null before notifying; a
     * result that arrives earlier only fills the lists.
     */
    private var orderHistoryAdapter: RecentOrdersAdapter? = null
    /**
     * Full list from the last successful fetch; searchOrder reads it and never changes it.
     */
    private val orders = ArrayList<OrderHistory>()
    /**
     * The adapter receives this list object, so every update clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    private val searchedOrders = ArrayList<OrderHistory>()
    private val recentOrdersViewModel: RecentOrdersViewModel by viewModels()

    override fun getBindingVariable(): Int {
        return 33
    }

    override fun getLayoutId(): Int {
        return com.alrovik.R.layout.fragment_recent_orders
    }

    /**
     * Sets the view model's navigator to this fragment on every call, so the view model can call
     * back through RecentOrdersNavigator.
     */
    override fun getViewModel(): RecentOrdersViewModel {
        recentOrdersViewModel.navigator = this
        return recentOrdersViewModel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the bottom sheet fully expanded
        dialog.setOnShowListener { dialog1: DialogInterface? ->
            val bottomSheetDialog = dialog1 as BottomSheetDialog?
            val bottomSheet = bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // The sheet container is found by the Material design_bottom_sheet id only once the
            // dialog shows; if it is absent, the sheet keeps its default state.
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    override fun setupUI() {
        fetchOrders()
        setListerners()

        // The "**" key path matches every layer of the Lottie animation, and SRC_ATOP tints each
        // one with the restaurant primary color while keeping its alpha.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(
                ContextCompat.getColor(requireActivity(), com.alrovik.R.color.restaurant_primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // If data is not an OrderHistory, navigation is skipped; if navigation throws, the error
        // is printed. In both cases the sheet is still dismissed.
        orderHistoryAdapter = RecentOrdersAdapter(searchedOrders, object : RecyclerViewItemClickListener{
            override fun onItemClick(position: Int, data: Any?) {
                try {
                    if (data is OrderHistory) {
                        findNavController().navigate(
                            RecentOrdersDirections.actionRecentOrderToResChat(
                                Gson().toJson(
                                    data
                                )
                            )
                        )
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
                dismiss()
            }
        })
        viewDataBinding!!.rvRecentOrders.adapter = orderHistoryAdapter
        viewDataBinding!!.rvRecentOrders.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)


    }

    private fun setListerners() {
        // Back closes the screen, Enter runs the search, each once on its key's release; the
        // keyboard is hidden on their key events. Other keys are left to the field, so typing and
        // deleting work.
        viewDataBinding!!.etSearch.setOnKeyListener { v, keyCode, event ->
            if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ENTER) {
                return@setOnKeyListener false
            }
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
                requireActivity().onBackPressed()
            } else if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                searchedOrders.clear()
                searchedOrders.addAll(searchOrder())
                orderHistoryAdapter!!.notifyDataSetChanged()
            }
            if (activity != null) {
                CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etSearch)
            }
            // Returning true consumes Back and Enter, so other key handling of them on the search
            // field does not run.
            true
        }

        viewDataBinding!!.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {

                // Runs on every edit, so the list follows the field as the user types; clearing
                // the field restores the full list.
                searchedOrders.clear()
                searchedOrders.addAll(searchOrder())
                orderHistoryAdapter!!.notifyDataSetChanged()

            }
        })
    }

    /**
     * Returns orders itself when the field is empty. Otherwise it returns a new list of the orders
     * whose order_number contains the trimmed text, matched case-sensitively; for example, " 12 "
     * matches "A1204" but not "A1024". Text made only of spaces passes the empty check but trims
     * to "". Every non-null order_number contains "", so only orders with a null number are left
     * out.
     */
    private fun searchOrder(): ArrayList<OrderHistory> {
        if (viewDataBinding!!.etSearch.text.toString().isEmpty())
            return orders
        else {
            val filteredList = ArrayList<OrderHistory>()
            for (order in orders){
                if (order.order_number!=null){
                    if (order.order_number!!.contains(viewDataBinding!!.etSearch.text.toString().trim()))
                        filteredList.add(order)
                }
            }
            return filteredList
        }
    }

    private fun fetchOrders() {
        // If no user is stored, loggedInUserDetails?.id.toString() produces the string "null", and
        // that is what gets sent as the id.
        val loggedInUserDetails = myPreferences!!.loggedInUserDetails
        recentOrdersViewModel.executeGetPreviousOrders(
            loggedInUserDetails?.id.toString(),
            Application.RESTAURANT_ID.toString(),
            "1", "20", "1"
        )
    }

    override fun setupObserver() {
        recentOrdersViewModel.lvGetPreviousOrders.observe(this, EventObserver { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.lodingView.visibility = View.GONE
                        }
                    }
                    // A new result replaces both lists and shows every fetched order, whatever
                    // text is already in the search field. A null data or orderhistory leaves both
                    // lists empty.
                    searchedOrders.clear()
                    searchedOrders.addAll(resource.data?.orderhistory.orEmpty())
                    orders.clear()
                    orders.addAll(searchedOrders)
                    if (orderHistoryAdapter != null) {
                        orderHistoryAdapter!!.notifyDataSetChanged()
                    }

                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            // The heading is hidden when the fetch returns no orders and shown
                            // otherwise.
                            if (orders.size==0){
                                viewDataBinding!!.tvRecentOrders.visibility =
                                    View.GONE
                            }
                            else{
                                viewDataBinding!!.tvRecentOrders.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                Status.ERROR -> if (activity != null) {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.lodingView.visibility = View.GONE
                    }
                }
                // Shows the loading animation while the request is pending; SUCCESS and ERROR hide
                // it again.
                Status.LOADING -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.lodingView.visibility = View.VISIBLE
                    }
                }
                else -> {
                }
            }
        })
    }
}
