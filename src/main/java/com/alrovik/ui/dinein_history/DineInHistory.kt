/*
 * Shows the signed-in user's dine-in order history in a swipe-to-refresh list and lets a past
 * order be viewed or reordered into the dine-in cart. setupUI reads the "status" argument and the
 * business id, builds the adapter over the feed list, then starts both the order fetch and a chain
 * of settings fetches. setupObserver handles each result: a history result refills orders, and
 * filterOrders rebuilds feed from it in place. Viewing posts a "dineinOrderView" fragment result,
 * and reordering posts "dineinHome" after the cart work is done on a worker thread, sometimes
 * after a confirmation dialog.
 */
package com.alrovik.ui.dinein_history

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrovik.R
import com.alrovik.data.adapter.DineinOrderHistoryAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.DineInCartItem
import com.alrovik.databinding.FragmentOrderHistoryBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.order_history_tabs.OrderHistoryNavigator
import com.alrovik.ui.order_history_tabs.OrderHistoryTabsViewModel
import com.alrovik.utils.EventObserver
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class DineInHistory :
    Hilt_DineInHistory<FragmentOrderHistoryBinding, OrderHistoryTabsViewModel>(), OrderHistoryNavigator {

    /**
     * Passed to the adapter once and never reassigned; filterOrders only clears and refills it, so
     * the adapter keeps working on this same list.
     */
    private val feed: ArrayList<Any> = ArrayList()
    /**
     * Every order of the last successful fetch, unfiltered; feed is always picked from here.
     */
    private val orders: ArrayList<CreatedOrder> = ArrayList()
    /**
     * Null shows all orders, "active" or "completed" in any case filters them, and any other value
     * leaves the list empty because no branch of filterOrders adds an order.
     */
    private var status: String? = null
    /**
     * Set only when a current restaurant is stored; fetchOrders passes it with !!, so while it is
     * null the call throws inside the try and no history request is made.
     */
    private var business_id: String? = null

    private val orderTabViewModel: OrderHistoryTabsViewModel by viewModels()

    /**
     * The navigator is reassigned on every call, and the same lazily created view model is
     * returned each time.
     */
    override fun getViewModel(): OrderHistoryTabsViewModel
        {
            orderTabViewModel.navigator = this
            return orderTabViewModel
        }
    private var orderHistoryAdapter: DineinOrderHistoryAdapter? = null

    override fun getBindingVariable(): Int
        = 28

    override fun getLayoutId(): Int
        = R.layout.fragment_order_history

    override fun setupUI() {

        // requireArguments throws if the fragment has no arguments; a missing "status" key gives
        // null, which means no filtering.
        status = requireArguments().getString("status")

        val currentRestaurant = myPreferences.currentRestaurantDetail
        if (currentRestaurant != null) {
            business_id = myPreferences.currentRestaurantDetail!!.business!!.id
        }
        // Three click listeners are passed in order: the first posts the order view result, the
        // second starts a reorder and the third does nothing.
        orderHistoryAdapter = DineinOrderHistoryAdapter(
            feed,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    val bundle = Bundle()
                    // The cast throws if the adapter passes anything other than a CreatedOrder;
                    // the order id is sent as a string, while the reorder path sends it as an int.
                    val createdOrderData = data as CreatedOrder

                    bundle.putString("orderId", createdOrderData.id.toString())
                    bundle.putInt("guests", createdOrderData.no_guest)
                    bundle.putString("tableNumber", createdOrderData.table_number)
                    requireActivity().supportFragmentManager.setFragmentResult(
                        "dineinOrderView",
                        bundle
                    )
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    if (data is CreatedOrder) {
                        // The database calls run on a new thread, and all UI work from it is
                        // posted back with runOnUiThread.
                        Thread {
                            // This reads a different DAO from the dine-in cart; only its
                            // restaurant id decides whether the warning dialog is shown.
                            val cartRestaurantId = Application.appDatabase!!.cartDao()!!.getRestaurantId()
                            if (cartRestaurantId > 0) {// the cart already holds items
                                if (activity != null) {
                                    activity!!.runOnUiThread {
                                        showOtherRestaurantCartWarning(data)
                                    }
                                }
                            } else {//cart is empty
                                // The dine-in cart is cleared before navigating, but on this path
                                // none of the order's items are copied into it, unlike the confirm
                                // path of the dialog.
                                Application.appDatabase!!.dineinCartItemDao()!!.nukeTable()
                                val bundle = Bundle()

                                // These are the same keys and values that addItemsInCart sends, so
                                // both reorder paths reach the "dineinHome" receiver with one
                                // bundle shape.
                                bundle.putString("qrCode", myPreferences.qrCode)
                                bundle.putString("tableNumber", data.table_number)
                                bundle.putString("tableId", data.table_id)
                                bundle.putInt("guests", data.no_guest)
                                bundle.putInt("createdOrderId", data.id)
                                bundle.putBoolean("fromHistory", true)
                                bundle.putString(
                                    "restaurantId",
                                    myPreferences.currentRestaurantId
                                )
                                // As above: only while attached, and on the UI thread.
                                activity?.runOnUiThread {
                                    requireActivity().supportFragmentManager.setFragmentResult(
                                        "dineinHome",
                                        bundle
                                    )
                                }
                            }
                        }.start()
                    }
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                }
            }
        )

        viewDataBinding!!.rvOrders.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        viewDataBinding!!.rvOrders.adapter = orderHistoryAdapter

        // Listeners are set first, then the order fetch and the settings chain run independently
        // of each other.
        setListeners()
        fetchOrders()
        fetchSiteSettings()
    }

    /**
     * This starts a chain: site settings, then payment methods, then table statuses, then the user
     * list. Each step starts only when the previous one succeeds, so a failure stops the chain
     * there. Nothing is fetched while no current restaurant is stored.
     */
    private fun fetchSiteSettings() {
        if (myPreferences.currentRestaurantDetail != null) {
            orderTabViewModel.executeGetSiteSettings(
                "1",
                myPreferences.currentRestaurantDetail!!.business!!.id.toString()
            )
        }
    }

    /**
     * The dialog cannot be dismissed from outside, so only Cancel or Confirm closes it. Confirm
     * clears the dine-in cart and copies the order on a worker thread, while the badge reset and
     * dismiss run at once without waiting for that copy.
     */
    private fun showOtherRestaurantCartWarning(orderHistory: CreatedOrder) {
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        // setBackgroundDrawable returns Unit, so the let receiver is unused; the block only
        // replaces the window background and then inflates the dialog layout.
        val dialogView: View = alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0)).let {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater
            inflater.inflate(R.layout.dialog_remove_card, null)
        }

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)

        tvTitle.visibility = (View.VISIBLE)
        tvTitle.text = ("Start new basket?")

        tvMessage.text =
            ("Your basket already contains some items. Do you wish to clear the basket and add this order instead?")

        tvConfirm.setOnClickListener {

            Thread {
                Application.appDatabase!!.dineinCartItemDao()!!.nukeTable()
                addItemsInCart(orderHistory)
            }.start()

            // The badge is a shared view held by MainActivity; !! throws if it has not been set.
            val tvCartItemsCountBadge = MainActivity.tvCartItemsCountBadge
            tvCartItemsCountBadge!!.text = "0"
            tvCartItemsCountBadge.visibility = View.GONE
            alertDialog.dismiss()
        }

        tvCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.setView(dialogView)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Runs on the thread started by Confirm. Example total: quantity 2, menu price 5.0, add-ons
     * 1.0 and ingredients 0.5 give addon_price 1.5 and total 2 × (5.0 + 1.5) = 13.0.
     */
    private fun addItemsInCart(orderHistory: CreatedOrder) {
        val totalCartItems = ArrayList<DineInCartItem>()
        // The destructuring is by position. Component 5 is the menu id, 6 the name, 15 the price,
        // 17 and 18 the add-ons and ingredients prices and 25 the quantity, so reordering the
        // fields of the order item class silently changes what is read here.
        for ((_, _, _, _, menuId, menuName, _, _, _, _, _, _, _, _, menuPrice, _, addonsPrice, ingredientsPrice, _, _, _, _, _, _, quantity) in orderHistory.order_items) {
            val dineInCartItem = DineInCartItem()
            dineInCartItem.quantity = quantity
            dineInCartItem.menu_price = menuPrice
            // Throws if an item has no menu id, which stops the loop, so the items after it are
            // neither inserted nor is the result sent.
            dineInCartItem.menu_id = menuId!!.toInt()
            dineInCartItem.menu_name = menuName
            // The restaurant comes from the current restaurant detail, not from the dine-in
            // restaurant detail that fetchOrders uses.
            dineInCartItem.res_id = myPreferences.currentRestaurantDetail!!.id
            // Every item gets the addon name of the whole order; its addon price is that of its own
            // add-ons and ingredients.
            dineInCartItem.addon_name = orderHistory.subAddonName
            dineInCartItem.addon_price = addonsPrice + ingredientsPrice
            dineInCartItem.total =
                (dineInCartItem.quantity * (dineInCartItem.menu_price!! + dineInCartItem.addon_price!!))
            totalCartItems.add(dineInCartItem)

            // Each insert runs on this (worker) thread, so every item is in the cart before the
            // result below is posted.
            Application.appDatabase!!.dineinCartItemDao()!!
                .insertAll(dineInCartItem)
        }

        // An order with no items posts no result, so nothing navigates.
        if (totalCartItems.size > 0) {
            val bundle = Bundle()

            bundle.putString("qrCode", myPreferences.qrCode)
            bundle.putString("tableNumber", orderHistory.table_number)
            bundle.putString("tableId", orderHistory.table_id)
            bundle.putInt("guests", orderHistory.no_guest)
            bundle.putInt("createdOrderId", orderHistory.id)
            bundle.putBoolean("fromHistory", true)
            bundle.putString(
                "restaurantId",
                myPreferences.currentRestaurantId
            )
            // Called on a worker thread: the result is sent only while attached, on the UI thread.
            activity?.runOnUiThread {
                requireActivity().supportFragmentManager.setFragmentResult(
                    "dineinHome",
                    bundle
                )
            }
        }
    }

    private fun setListeners() {
        // Pull to refresh refetches only the orders; the settings chain runs once, from setupUI.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            fetchOrders()
        }
    }

    private fun fetchOrders() {
        try {

            // With no dine-in restaurant stored, nothing is requested; a missing logged-in user or
            // epos customer throws inside the try and also sends nothing.
            if (myPreferences.currentDineInRestaurantDetail != null) {
                orderTabViewModel.executeDineInHistory(
                    myPreferences.loggedInUserDetails!!.id.toString(),
                    myPreferences.currentDineInRestaurantDetail!!.epos_customer!!.id.toString(),
                    business_id!!
                )
            }

        } catch (e: Exception) {
        }
    }

    override fun setupObserver() {
        // LOADING starts the spinner and hides the empty view, and SUCCESS and ERROR stop the
        // spinner; any other status is ignored.
        orderTabViewModel.lvGetDineInHistory.observe(this, EventObserver { resource ->
            when (resource.status) {

                Status.SUCCESS -> {
                    // Clearing first means a refresh replaces the list instead of appending
                    // duplicates.
                    orders.clear()
                    orders.addAll(resource.data!!.order_history!!.dineInHistory)
                    // filterOrders already notifies the adapter and toggles llNoData; the block
                    // below stops the spinner and sets the message text.
                    filterOrders()
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            // Example: with status "active" and only orders of status id 4, feed
                            // is empty, so the message is shown.
                            if (feed.size == 0) {
                                viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                viewDataBinding!!.tvMessage.text =
                                    "Seems like you don't have any dine in orders."
                            } else {
                                viewDataBinding!!.llNoData.visibility = View.GONE
                            }
                        }
                    }
                }

                Status.ERROR -> {

                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false

                            // Feed is left unchanged, so after an error the previous rows stay in
                            // the adapter behind the empty view.
                            viewDataBinding!!.llNoData.visibility = View.VISIBLE
                            viewDataBinding!!.tvMessage.text =
                                "Seems like you don't have any dine in orders yet."
                        }
                    }
                }

                Status.LOADING -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                        viewDataBinding!!.llNoData.visibility = View.GONE
                    }
                }

                else -> {
                }

            }
        })

        orderTabViewModel.lvGetDineinSiteSettings.observe(this, EventObserver { resource ->
            when (resource.status) {

                Status.SUCCESS -> {
                    // Both success and failure dismiss the progress dialog; LOADING leaves it as
                    // it is.
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }

                    // The response is saved to preferences and mirrored into the shared
                    // Application list, which is cleared first so it holds only this response;
                    // then payment methods are fetched.
                    myPreferences.saveDineinSiteSettings(resource.data!!)
                    Application.dineinSiteSettings.clear()
                    Application.dineinSiteSettings.addAll(resource.data!!)
                    fetchPayments()
                }

                Status.LOADING -> {

                }

                else -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                }

            }
        })

        orderTabViewModel.lvGetDineinPaymentMethods.observe(this, EventObserver { resource ->
            when (resource.status) {

                Status.SUCCESS -> {

                    // Same pattern as the site settings, then the table statuses are fetched; a
                    // failure here ends the chain silently.
                    myPreferences.saveDineinPaymentMethods(resource.data!!)
                    Application.paymentMethods.clear()
                    Application.paymentMethods.addAll(resource.data!!)
                    fetchTableStatuses()
                }

                else -> {
                }

            }
        })

        orderTabViewModel.lvGetDineinTableStatus.observe(this, EventObserver { resource ->
            when (resource.status) {

                Status.SUCCESS -> {
                    // Table statuses are only saved to preferences, not mirrored into Application,
                    // and the user list is fetched next.
                    myPreferences.saveDineinTablesStatus(resource.data!!)
                    fetchUserMini()

                }

                else -> {
                }

            }
        })


        orderTabViewModel.lvGetDineinUserMiniList.observe(this, EventObserver { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // Only the first user is stored; an empty response stores none.
                    if (resource.data!!.isNotEmpty()) myPreferences.saveDineinUser(resource.data!![0])
                }

                else -> {
                }

            }
        })

    }

    /**
     * The three chained fetches send the same "1" and business id as the site settings;
     * currentRestaurantDetail!! throws if it was cleared between steps.
     */
    private fun fetchTableStatuses() {
        orderTabViewModel.executeGetTableStatus(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    private fun fetchUserMini() {
        orderTabViewModel.executeGetDineInUserMini(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    private fun fetchPayments() {
        orderTabViewModel.executeGetPaymentMethods(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    /**
     * Example: status "Active" with orders of status ids 1, 4 and 7 keeps 1 and 7, and each kept
     * order's status is set to the argument exactly as given, "Active". The shared CreatedOrder
     * objects are modified, not copies.
     */
    private fun filterOrders() {
        feed.clear()
        if (status == null) {
            feed.addAll(orders)
        } else {
            for (order in orders) {
                if ("active".equals(status, ignoreCase = true)) {
                    if (order.order_status_id == 1 ||
                        order.order_status_id == 2 ||
                        order.order_status_id == 7 ||
                        order.order_status_id == 12
                    ) {
                        order.status = status
                        feed.add(order)
                    }
                } else if ("completed".equals(status, ignoreCase = true)) {
                    if (order.order_status_id == 4 ||
                        order.order_status_id == 5 ||
                        order.order_status_id == 6 ||
                        order.order_status_id == 10
                    ) {
                        order.status = status
                        feed.add(order)
                    }
                }
            }
        }
        // Feed is already rebuilt even when detached; only the adapter notify and the empty-view
        // toggle need an attached activity and the UI thread.
        if (activity != null) {
            requireActivity().runOnUiThread {
                orderHistoryAdapter!!.notifyDataSetChanged()

                if (feed.size == 0) {
                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                } else {
                    viewDataBinding!!.llNoData.visibility = View.GONE
                }
            }
        }
    }
}
