/*
 * Shows the upcoming orders for the logged-in user and current restaurant as a list that grows
 * page by page as the user scrolls. setupUI resets paging, asks the view model for page 1, and
 * sets up the adapter, pull-to-refresh, a scroll listener that requests the next page, and a
 * broadcast receiver. setupObserver turns each LOADING, SUCCESS or ERROR event into updates to the
 * list, the refresh spinner and the empty-state message. Each page is appended to orders, and
 * feed, the list the adapter holds, is rebuilt from orders after every success. The loading flag
 * stops further page requests until a success arrives.
 */
package com.alrovik.ui.order_history_tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.OrderHistoryAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.OrderHistory
import com.alrovik.databinding.FragmentOrderHistoryBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.noInternet
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class UpcomingOrders :
    Hilt_UpcomingOrders<FragmentOrderHistoryBinding, OrderHistoryTabsViewModel>(),
    OrderHistoryNavigator {

    var mLayoutManager: LinearLayoutManager? = null
    private var orderHistoryAdapter: OrderHistoryAdapter? = null
    var pastVisiblesItems = 0
    var totalItemCount = 0
    var visibleItemCount = 0
    /**
     * Starts true, so scrolling requests nothing until the first SUCCESS sets it false.
     */
    private var loading = true
    /**
     * Reset to 1 on every reload and increased by one each time the scroll listener asks for
     * another page.
     */
    var page = 1
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * The adapter is given this same list object, so it is changed in place rather than replaced;
     * after each SUCCESS it holds the same items as orders.
     */
    private val feed = arrayListOf<Any>()
    /**
     * Holds the orders from every page loaded since the last reset, and is cleared only when the
     * list reloads from page 1.
     */
    private val orders = arrayListOf<OrderHistory>()

    private val orderTabViewModel by viewModels<OrderHistoryTabsViewModel>()

    /**
     * Sets this fragment as the view model's navigator each time the view model is requested, then
     * returns the fragment-scoped instance.
     */
    override fun getViewModel(): OrderHistoryTabsViewModel {
        orderTabViewModel.navigator = this
        return orderTabViewModel
    }

    override fun setupUI() {
        // The old orders are dropped before page 1 is requested, but feed keeps its items until
        // the next SUCCESS rebuilds it.
        orders.clear()
        page = 1
        fetchOrders(1)

        orderHistoryAdapter = OrderHistoryAdapter(
            "upcoming",
            feed,
            object : RecyclerViewItemClickListener {
                // The first three click listeners do nothing; only the fourth reacts to a tap.
                override fun onItemClick(position: Int, data: Any?) {
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    // The cast throws ClassCastException if the adapter passes anything other than
                    // an OrderHistory.
                    val order = data as OrderHistory
                    val bundle = Bundle()
                    bundle.putString("order_id", order.id.toString())
                    // The id is sent as a string under "order_id" through the activity's fragment
                    // manager, so a listener registered there for "track_order" receives it.
                    requireActivity().supportFragmentManager.setFragmentResult(
                        "track_order",
                        bundle
                    )
                }
            })
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        viewDataBinding!!.rvOrders.layoutManager = mLayoutManager
        viewDataBinding!!.rvOrders.adapter = orderHistoryAdapter

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isExecuted = intent.getBooleanExtra("refresh", false)
                if (isExecuted) {
                    // A local broadcast whose "refresh" extra is true reloads the list from page
                    // 1.
                    orders.clear()
                    page = 1
                    fetchOrders(page)
                }
            }
        }

        // Pull-to-refresh uses the same reset as setupUI: clear orders, go back to page 1, fetch.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            orders.clear()
            page = 1
            fetchOrders(1)
        }

        viewDataBinding!!.rvOrders.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // These !! checks throw if the layout manager or adapter is null; both are set
                // earlier in setupUI, before this listener is added.
                visibleItemCount = mLayoutManager?.childCount!!
                totalItemCount = orderHistoryAdapter?.itemCount!!
                pastVisiblesItems = mLayoutManager?.findFirstCompletelyVisibleItemPosition()!!

                // Example: with 20 items loaded, 8 children on screen and the first fully visible
                // item at position 12, 8 + 12 >= 20, so page 2 is requested. Setting loading to
                // true first stops the scroll events that follow from asking for the same page
                // again.
                if (!loading && visibleItemCount + pastVisiblesItems >= totalItemCount) {
                    loading = true
                    Log.v("...", "Last Item Wow !")

                    // Reached the end of the list, fetch the next page
                    page++
                    fetchOrders(page)
                }
            }
        })

    }

    /**
     * Sends the user id, restaurant id, the fixed values "1" and "20", and the page number, all as
     * strings. Throws NullPointerException if no logged-in user or current restaurant is stored in
     * preferences.
     */
    private fun fetchOrders(page: Int) {
        orderTabViewModel.executeGetUpcomingOrders(
            myPreferences.loggedInUserDetails!!.id.toString(),
            myPreferences.currentRestaurantDetail!!.id.toString(),
            "1",
            "20",
            page.toString()
        )
    }

    override fun setupObserver() {
        orderTabViewModel.lvGetUpcomingOrders.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    // These checks skip UI work when the fragment is not attached, because
                    // requireActivity would throw then.
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.llNoData.visibility = View.GONE
                        }
                    }
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    // feed is emptied and refilled from all orders gathered so far, so the adapter
                    // shows every page loaded, not just the latest.
                    feed.clear()

                    // Clearing the flag here, before the try block, lets the scroll listener ask
                    // for more pages even if the code below throws.
                    loading = false

                    // A null body or a null order list adds no orders, so the list shows the
                    // orders loaded so far (or the no-orders message).
                    try {
                        val output = it.data
                        val orderhistory = output?.orderhistory
                        orders.addAll(orderhistory.orEmpty())
                        feed.addAll(orders)
                        orderHistoryAdapter!!.notifyDataSetChanged()

                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                // The empty-state message appears only when no orders have been
                                // loaded across any page.
                                if (orders.size == 0) {
                                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                    viewDataBinding!!.tvMessage.text =
                                        "Seems like you don't have any upcoming orders."
                                } else {
                                    viewDataBinding!!.llNoData.visibility = View.GONE
                                    orderHistoryAdapter!!.notifyDataSetChanged()
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // An exception here is only printed; the spinner is already off and paging
                        // is already unblocked.
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false

                            // After an error the orders already loaded stay on screen; the empty
                            // message appears only when there are none.
                            if (orders.size == 0) {
                                orderHistoryAdapter!!.notifyDataSetChanged()
                                viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                viewDataBinding!!.tvMessage.text =
                                    "Seems like you don't have any upcoming orders."
                            } else {
                                viewDataBinding!!.llNoData.visibility = View.GONE
                            }
                        }
                    }
                    // Besides the UI update, losing the connection also calls noInternet on the
                    // activity.
                    if (!CommonFunctions.isConnected(activity)) {
                        activity.noInternet()
                    }
                }
            }
        })
    }

    override fun getBindingVariable(): Int
        = 28
    override fun getLayoutId(): Int
        = R.layout.fragment_order_history

    override fun onStart() {
        super.onStart()
        // The receiver is registered in onStart and unregistered in onStop. This pairing means it
        // only refreshes while the fragment is visible, and is registered once at a time.
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(
                    broadcastReceiver!!, IntentFilter(
                        "pushNotification"
                    )
                )
        }
    }

    override fun onStop() {
        // Uses the same checks as onStart, so the receiver is unregistered only when it was there
        // to register, and this happens before super.onStop.
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(broadcastReceiver!!)
        }
        super.onStop()
    }
}
